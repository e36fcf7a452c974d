/*
 * Wraps AppLovin MAX banner and MREC views behind [GarsavanAdView]. Every public call is queued as
 * a coroutine on one main-dispatcher scope, so calls take effect in the order they are made. Each
 * load destroys the previous MaxAdView, builds a fresh one carrying the stored placement, custom
 * data and extra parameters, and attaches a listener bound to that load's id. The listener logs
 * each MAX callback through the event tracker, then posts the public callback to the handler
 * captured when load was called.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.adapter.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplovinAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormat: GarsavanAdFormatType,
    private val isBanner: Boolean,
    private val viewEventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
) : GarsavanAdView(context) {
    // The settings below are touched only inside main-dispatcher coroutines. They are applied to
    // every MaxAdView this view creates, and to the current one when they change.
    private var placement: String? = null
    private var customData: String? = null
    private val extraParameters = mutableMapOf<String, String?>()
    private val localExtraParameters = mutableMapOf<String, Any?>()
    /**
     * The view of the latest load. It is null before the first load and after destroy, so the
     * setters store their value for the next load and apply it here only when a view exists.
     */
    private var maxAdView: MaxAdView? = null

    /**
     * Written from the main scope but read inside runnables posted to a load's handler, which need
     * not run on that thread.
     */
    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null
    /**
     * Every public call launches here, one after another on the main dispatcher, so a setter
     * called right after load runs after that load has created its view.
     */
    private val scope = CoroutineScope(DispatcherProvider().main)

    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        scope.launch {
            listener = callback
        }
    }

    override fun setPlacement(placement: String?) {
        scope.launch {
            this@ApplovinAdView.placement = placement
            maxAdView?.setPlacement(placement)
        }
    }

    override fun load() {
        // The handler is created when load is called, outside the coroutine, and every public
        // callback of this load is posted to it.
        load(AndroidHandler.createHandler())
    }

    private fun load(handler: Handler) {
        scope.launch {
            // Each load gets a new id, used as both requestId and adLoadId in every event of that
            // load.
            val adLoadId = uniqueIdGenerator()
            GarsavanLogger.debug(TAG, "Loading $adFormat ad view for $adUnitId")
            // Removing the old view first keeps at most one MaxAdView as a child and in
            // [maxAdView].
            removeMaxAdView()
            // isBanner alone picks the MAX format; the adFormat field only feeds the log line,
            // error messages and event data.
            val view = MaxAdView(adUnitId, if (isBanner) MaxAdFormat.BANNER else MaxAdFormat.MREC, context)
            val adListener = createAdListener(adLoadId, handler)
            view.setListener(adListener)
            view.setRevenueListener(adListener)
            // Stored settings are copied onto the fresh view before loadAd, so a placement or
            // parameter set before this load still reaches it.
            view.setPlacement(placement)
            view.setCustomData(customData)
            extraParameters.forEach { (key, value) -> view.setExtraParameter(key, value) }
            localExtraParameters.forEach { (key, value) -> view.setLocalExtraParameter(key, value) }
            maxAdView = view
            view.loadAd()
            addView(view)
        }
    }

    /**
     * Destroys the MAX view, detaches it and clears the field, so later setters and refresh calls
     * have no view to touch until the next load.
     */
    private fun removeMaxAdView() {
        maxAdView?.let { view ->
            view.destroy()
            removeView(view)
            maxAdView = null
        }
    }

    /**
     * Unqualified adUnitId and placement resolve to the MaxAd's own properties, because the
     * extension receiver wins over the view's fields. Only adType is qualified, so an MREC view
     * reports MREC. The per-load id fills both requestId and adLoadId.
     */
    private fun MaxAd.toGarsavanAdInternal(adLoadId: String) = GarsavanAdInternalDto(
        requestId = adLoadId,
        adLoadId = adLoadId,
        adUnitId = adUnitId,
        revenue = revenue,
        adNetwork = networkName,
        placement = placement,
        adType = this@ApplovinAdView.adFormat.name,
        creativeId = creativeId,
        mediatorName = null,
        latency = requestLatencyMillis,
    )

    /**
     * A new listener per load, closing over that load's id and handler, so each load's events keep
     * their own id.
     */
    private fun createAdListener(adLoadId: String, handler: Handler) = object : MaxAdViewAdListener, MaxAdRevenueListener {
        // The event is logged first, on the MAX callback's thread; the app callback is posted and
        // runs later on the handler's thread with the public form of the same ad.
        override fun onAdLoaded(ad: MaxAd) {
            val adInternal = ad.toGarsavanAdInternal(adLoadId)
            viewEventTracker.trackLoadSuccess(adInternal)
            handler.post {
                listener?.onAdLoadSuccess(adInternal.toGarsavanAd())
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // For example, a BANNER view whose MAX error message is "No fill" reports "BANNER ad
            // load failed: No fill" to both the event and the app.
            val errorMessage = "$adFormat ad load failed: ${error.message}"
            viewEventTracker.trackLoadFailed(adUnitId, adLoadId, errorMessage)
            handler.post {
                // The adUnitId here is the one MAX passes to this callback, which shadows the
                // view's field.
                listener?.onAdLoadFailed(GarsavanAdError(errorMessage, adUnitId))
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            val adInternal = ad.toGarsavanAdInternal(adLoadId)
            viewEventTracker.trackClicked(adInternal)
            handler.post {
                listener?.onAdClicked(adInternal.toGarsavanAd())
            }
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            val adInternal = ad.toGarsavanAdInternal(adLoadId)
            viewEventTracker.trackRevenue(adInternal)
            handler.post {
                listener?.onAdRevenuePaid(adInternal.toGarsavanAd())
            }
        }

        // Display, hide, display-failure, expand and collapse callbacks are received but neither
        // logged nor forwarded.
        override fun onAdDisplayed(ad: MaxAd) {
        }

        override fun onAdHidden(ad: MaxAd) {
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        }

        override fun onAdExpanded(ad: MaxAd) {
        }

        override fun onAdCollapsed(ad: MaxAd) {
        }
    }

    override fun startAutoRefresh() {
        // Queued on the main scope so it runs after any pending load has created the view.
        scope.launch {
            maxAdView?.startAutoRefresh()
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            maxAdView?.stopAutoRefresh()
        }
    }

    /**
     * Only the MAX view is torn down; the stored settings and the listener stay, so a later load
     * builds a new view with them.
     */
    override fun destroy() {
        scope.launch {
            removeMaxAdView()
        }
    }

    override fun setExtraParameterForKey(key: String, value: String?) {
        scope.launch {
            // Kept in the map for future loads; a null value is stored too and passed on as null.
            extraParameters[key] = value
            maxAdView?.setExtraParameter(key, value)
        }
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch {
            localExtraParameters[key] = value
            maxAdView?.setLocalExtraParameter(key, value)
        }
    }

    override fun setCustomData(value: String?) {
        scope.launch {
            customData = value
            maxAdView?.setCustomData(value)
        }
    }

    companion object {
        private const val TAG = "ApplovinAdView"
    }
}
