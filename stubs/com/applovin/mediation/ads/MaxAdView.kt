// Stand-in for the AppLovin MAX SDK class MaxAdView.
package com.applovin.mediation.ads

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener

class MaxAdView(val adUnitId: String, val adFormat: MaxAdFormat, context: Context) : FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    val extraParameters = mutableMapOf<String, String>()
    val localExtraParameters = mutableMapOf<String, Any>()
    var placement: String? = null
        private set
    var customData: String? = null
        private set
    var isAutoRefreshEnabled = true
        private set
    var isDestroyed = false
        private set

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setPlacement(placement: String?) {
        this.placement = placement
    }

    fun setCustomData(customData: String?) {
        this.customData = customData
    }

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        if (value == null) localExtraParameters.remove(key) else localExtraParameters[key] = value
    }

    /** On fill: loaded, then revenue paid and one click. */
    fun loadAd() = loadStandInAd(adUnitId, extraParameters, placement, { ad ->
        if (!isDestroyed) {
            listener?.onAdLoaded(ad)
            revenueListener?.onAdRevenuePaid(ad)
            // Each fill here also reports a click without any tap, which the SDK reports only when
            // the user taps the ad.
            listener?.onAdClicked(ad)
        }
    }) { if (!isDestroyed) listener?.onAdLoadFailed(adUnitId, it) }

    /**
     * These only set a flag here, whereas the SDK also starts or stops reloading the banner on a
     * timer.
     */
    fun startAutoRefresh() {
        isAutoRefreshEnabled = true
    }

    fun stopAutoRefresh() {
        isAutoRefreshEnabled = false
    }

    fun destroy() {
        isDestroyed = true
        listener = null
        revenueListener = null
    }
}
