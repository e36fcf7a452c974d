/*
 * Binds the LevelPlay base class to the SDK's interstitial type with format INTER.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd as LevelPlaySdkInterstitialAd

/**
 * The create lambda builds a new SDK interstitial for adUnitId on every load, calls setBidFloor
 * only for a non-null floor and attaches the base class's Listener; the method references supply
 * load, ready check and show.
 */
internal class LevelPlayInterstitialAd(
    context: Context,
    adUnitId: String,
    initialBidFloor: Double,
    configBidFloor: Double?,
    isFallbackAd: Boolean,
    onCountryReceived: (String) -> Unit,
) : BaseLevelPlayFullscreenAd<LevelPlaySdkInterstitialAd>(
    adUnitId = adUnitId,
    initialBidFloor = initialBidFloor,
    configBidFloor = configBidFloor,
    isFallbackAd = isFallbackAd,
    onCountryReceived = onCountryReceived,
    adFormat = "INTER",
    create = { bidFloor, listener ->
        LevelPlaySdkInterstitialAd(
            adUnitId,
            LevelPlaySdkInterstitialAd.Config.Builder().apply { bidFloor?.let { setBidFloor(it) } }.build(),
        ).apply { setListener(listener) }
    },
    load = LevelPlaySdkInterstitialAd::loadAd,
    isAdReady = LevelPlaySdkInterstitialAd::isAdReady,
    show = LevelPlaySdkInterstitialAd::showAd,
)
