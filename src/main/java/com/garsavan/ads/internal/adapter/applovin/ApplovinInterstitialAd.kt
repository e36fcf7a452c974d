/*
 * Wraps an AppLovin MAX interstitial for one ad unit: the shared ApplovinFullscreenAd base
 * receives the INTER format and the floor values, and the overrides here forward readiness, extra
 * parameters, load, show and destroy straight to the MaxInterstitialAd.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdFormatType

internal class ApplovinInterstitialAd(
    adUnitId: String,
    isAutoRetryDisabled: Boolean,
    isBackToBackDisabled: Boolean,
    configBidFloor: Double?,
    overrideBidFloorKey: String?,
    initialBidFloor: Double,
    isFallbackAd: Boolean,
) : ApplovinFullscreenAd(adUnitId, GarsavanAdFormatType.INTER, configBidFloor, overrideBidFloorKey, initialBidFloor, isFallbackAd) {
    /**
     * Registers this object for both ad and revenue callbacks, so the base class must implement
     * both MAX listener interfaces.
     */
    private val maxAd = MaxInterstitialAd(adUnitId).also {
        it.setListener(this)
        it.setRevenueListener(this)
    }

    /**
     * Declared after maxAd, so Kotlin's in-order initialization has created the MAX ad before the
     * creation parameters are applied.
     */
    init {
        applyCreationParameters(isAutoRetryDisabled, isBackToBackDisabled)
    }

    override val isReady: Boolean get() = maxAd.isReady
    override fun setExtraParameter(key: String, value: String?) = maxAd.setExtraParameter(key, value)
    override fun setLocalExtraParameter(key: String, value: Any?) = maxAd.setLocalExtraParameter(key, value)
    override fun loadMaxAd() = maxAd.loadAd()
    override fun showMaxAd(activity: Activity, placementId: String?, customData: String?) =
        maxAd.showAd(activity, placementId, customData)
    override fun destroy() = maxAd.destroy()
}
