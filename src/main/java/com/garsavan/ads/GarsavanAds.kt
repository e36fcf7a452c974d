/*
 * Entry points an app uses for banners, MRECs, interstitials and rewarded ads, each addressed by
 * the app's own ad unit id. A fullscreen ad is loaded first, can be checked with the ready call,
 * and is then shown. The show callback reports the rest of that ad's life, and the extra-parameter
 * setters apply per ad unit.
 */
package com.garsavan.ads

import android.app.Activity
import com.garsavan.ads.mediation.GarsavanApplovinFunctions

/**
 * The public ad mediation API.
 */
interface GarsavanAds {
    /**
     * AppLovin MAX specific functions.
     */
    val Max: GarsavanApplovinFunctions

    fun createBannerAdView(adUnitId: String): GarsavanAdView
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)
    /**
     * Same as the two-argument load, with an optional config added.
     */
    fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    /**
     * placementId and customData are handed on to the mediator's show, and the callback receives
     * the events of this one show.
     */
    fun showInterstitial(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isInterstitialReady(adUnitId: String): Boolean
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    fun showRewarded(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isRewardedReady(adUnitId: String): Boolean
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)
}
