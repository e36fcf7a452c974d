// Part of the stand-in for the AppLovin MAX SDK (no SDK class of this name): the load and show
// shared by the stand-ins for MaxInterstitialAd and MaxRewardedAd, and the fill used by MaxAdView.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.ConcurrentHashMap

abstract class MaxFullscreenAdBase internal constructor(val adUnitId: String) {
    private val extras = ConcurrentHashMap<String, String>()
    private val localExtras = ConcurrentHashMap<String, Any>()
    val extraParameters: Map<String, String> get() = extras
    val localExtraParameters: Map<String, Any> get() = localExtras

    @Volatile
    protected var adListener: MaxAdListener? = null

    @Volatile
    private var revenueListener: MaxAdRevenueListener? = null

    @Volatile
    private var loadedAd: MaxAd? = null
    val isReady: Boolean get() = loadedAd != null

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extras.remove(key) else extras[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        if (value == null) localExtras.remove(key) else localExtras[key] = value
    }

    fun loadAd() = loadStandInAd(adUnitId, extras, null, { ad ->
        loadedAd = ad
        adListener?.onAdLoaded(ad)
    }) { adListener?.onAdLoadFailed(adUnitId, it) }

    fun showAd(activity: Activity, placement: String?, customData: String?) {
        val ad = loadedAd?.copy(placement = placement)
        loadedAd = null
        Handler(Looper.getMainLooper()).post {
            val listener = adListener
            if (ad == null) {
                listener?.onAdDisplayFailed(MaxAd(adUnitId, "", 0.0, placement, null, 0), MaxError(-1, "Ad is not ready"))
                return@post
            }
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            // Each show here also reports a click without any tap, which the SDK reports only when
            // the user taps the ad.
            listener?.onAdClicked(ad)
            (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward())
            listener?.onAdHidden(ad)
        }
    }

    open fun destroy() {
        loadedAd = null
        adListener = null
        revenueListener = null
    }
}

/** Fills after a post to the main looper with revenue = the bid floor extra parameter / 1000, unless the unit is in no-fill. */
internal fun loadStandInAd(
    adUnitId: String,
    extraParameters: Map<String, String?>,
    placement: String?,
    onLoaded: (MaxAd) -> Unit,
    onFailed: (MaxError) -> Unit,
) {
    val start = SystemClock.elapsedRealtime()
    val bidFloor = extraParameters[AppLovinSdk.BID_FLOOR_KEY]?.toDoubleOrNull() ?: 0.0
    Handler(Looper.getMainLooper()).post {
        if (adUnitId in AppLovinSdk.noFillAdUnitIds) {
            onFailed(MaxError(204, "No Fill"))
        } else {
            val latency = SystemClock.elapsedRealtime() - start
            // Revenue here is always the bid floor / 1000 and the network a fixed name, whereas
            // the SDK reports the revenue of the ad that won.
            onLoaded(MaxAd(adUnitId, "StandInNetwork", bidFloor / 1000, placement, "creative-$adUnitId", latency))
        }
    }
}
