/*
 * Binds the LevelPlay base class to the SDK's rewarded type with format REWARD.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd as LevelPlaySdkRewardedAd

/**
 * Each load gets a fresh SDK rewarded ad whose config carries the floor only when one is given;
 * its Listener delivers the onAdRewarded callback as a Reward event.
 */
internal class LevelPlayRewardedAd(
    context: Context,
    adUnitId: String,
    initialBidFloor: Double,
    configBidFloor: Double?,
    isFallbackAd: Boolean,
    onCountryReceived: (String) -> Unit,
) : BaseLevelPlayFullscreenAd<LevelPlaySdkRewardedAd>(
    adUnitId = adUnitId,
    initialBidFloor = initialBidFloor,
    configBidFloor = configBidFloor,
    isFallbackAd = isFallbackAd,
    onCountryReceived = onCountryReceived,
    adFormat = "REWARD",
    create = { bidFloor, listener ->
        LevelPlaySdkRewardedAd(
            adUnitId,
            LevelPlaySdkRewardedAd.Config.Builder().apply { bidFloor?.let { setBidFloor(it) } }.build(),
        ).apply { setListener(listener) }
    },
    load = LevelPlaySdkRewardedAd::loadAd,
    isAdReady = LevelPlaySdkRewardedAd::isAdReady,
    show = LevelPlaySdkRewardedAd::showAd,
)
