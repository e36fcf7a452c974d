/*
 * Wraps a LevelPlay banner or medium-rectangle view inside a GarsavanAdView. Each load, refresh
 * and destroy call launches a coroutine on the provider's main dispatcher. A load discards any
 * previous banner, builds a config from the format and the current placement, attaches a listener
 * tied to a fresh load id, and adds the new view as a child. Listener events go to the event
 * tracker at once and then reach the app callback through a handler post. The placement, the
 * current banner and the app callback are shared between the public methods and those coroutines.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import android.os.Handler
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.adapter.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LevelPlayAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormat: GarsavanAdFormatType,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val adViewProvider: (String, LevelPlayBannerAdView.Config) -> LevelPlayBannerAdView = { unitId, config ->
        LevelPlayBannerAdView(context, unitId, config)
    },
) : GarsavanAdView(context) {
    // Read only when a load coroutine runs, so a change applies to the next load and not to the
    // banner already shown.
    @Volatile
    private var placement: String? = null
    // Replaced, paused, resumed and cleared only inside scope coroutines, so these steps run in
    // launch order.
    private var levelPlayAdView: LevelPlayBannerAdView? = null

    @Volatile
    private var listener: (GarsavanAdsAdViewCallback)? = null
    private val scope = CoroutineScope(DispatcherProvider().main)

    // The callback is assigned in a coroutine, so an event posted before that coroutine runs sees
    // the previous or null listener.
    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        scope.launch {
            listener = callback
        }
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun load() {
        // A handler is created on each load and captured by that load's listener, so all of its
        // app callbacks are posted to it.
        load(AndroidHandler.createHandler())
    }

    private fun load(handler: Handler) {
        scope.launch {
            // One id per load serves as both request id and load id for every event of this
            // banner.
            val adLoadId =uniqueIdGenerator.invoke()
            // The old banner is destroyed and detached first, so a reload leaves only one
            // LevelPlay view as a child.
            levelPlayAdView?.apply {
                destroy()
                this@LevelPlayAdView.removeView(this)
                levelPlayAdView = null
            }

            // Only BANNER and MREC map to a LevelPlay size, and any other format throws inside the
            // coroutine.
            val adSize = when (adFormat) {
                GarsavanAdFormatType.BANNER -> LevelPlayAdSize.BANNER
                GarsavanAdFormatType.MREC -> LevelPlayAdSize.MEDIUM_RECTANGLE
                else -> error("Unsupported ad format: $adFormat")
            }

            // A placement name is set only when one was given, otherwise the builder's default
            // stands.
            val config = LevelPlayBannerAdView.Config.Builder()
                .setAdSize(adSize).also { builder ->
                    placement?.let { builder.setPlacementName(it) }
                }
                .build()

            val view = adViewProvider(adUnitId, config)
            // The listener is attached before loadAd so that callbacks from the load are captured.
            view.setBannerListener(createAdListener(adLoadId, handler))
            levelPlayAdView = view
            view.loadAd()
            addView(view)
        }
    }

    private fun createAdListener(adLoadId: String, handler: Handler) = object : LevelPlayBannerAdViewListener {
        override fun onAdLoaded(info: LevelPlayAdInfo) {
            val adInternal = info.toGarsavanAdInternal(
                requestId = adLoadId,
                adLoadId = adLoadId,
                adFormat = adFormat.name,
            )
            // Tracking happens directly in the LevelPlay callback, while the app callback goes
            // through the handler.
            eventTracker.trackLoadSuccess(
                adInternal,
            )
            handler.post {
                listener?.onAdLoadSuccess(adInternal.toGarsavanAd())
            }
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            val errorMessage = "Banner ad load failed: ${error.errorMessage}"
            eventTracker.trackLoadFailed(adUnitId, adLoadId, errorMessage)
            handler.post {
                listener?.onAdLoadFailed(GarsavanAdError(errorMessage, adUnitId))
            }
        }

        override fun onAdClicked(info: LevelPlayAdInfo) {
            val adInternal = info.toGarsavanAdInternal(
                requestId = adLoadId,
                adLoadId = adLoadId,
                adFormat = adFormat.name,
            )
            eventTracker.trackClicked(adInternal)
            handler.post {
                listener?.onAdClicked(adInternal.toGarsavanAd())
            }
        }

        // A displayed banner is tracked as revenue and reported to the app as revenue paid.
        override fun onAdDisplayed(info: LevelPlayAdInfo) {
            val adInternal = info.toGarsavanAdInternal(
                requestId = adLoadId,
                adLoadId = adLoadId,
                adFormat = adFormat.name,
            )
            eventTracker.trackRevenue(adInternal)
            handler.post {
                listener?.onAdRevenuePaid(adInternal.toGarsavanAd())
            }
        }

        // Collapse, display failure, expand and leave-application events are ignored.
        override fun onAdCollapsed(info: LevelPlayAdInfo) {
        }

        override fun onAdDisplayFailed(
            info: LevelPlayAdInfo,
            error: LevelPlayAdError,
        ) {
        }

        override fun onAdExpanded(info: LevelPlayAdInfo) {
        }

        override fun onAdLeftApplication(info: LevelPlayAdInfo) {
        }
    }

    // Has no effect before a load or after destroy, because no banner is held then.
    override fun startAutoRefresh() {
        scope.launch {
            levelPlayAdView?.resumeAutoRefresh()
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            levelPlayAdView?.pauseAutoRefresh()
        }
    }

    // Clears the held banner, so a later load builds a fresh view.
    override fun destroy() {
        scope.launch {
            levelPlayAdView?.let { view ->
                view.destroy()
                removeView(view)
                levelPlayAdView = null
            }
        }
    }

    // The three extra-parameter setters only log a debug message and store nothing.
    override fun setExtraParameterForKey(key: String, value: String?) {
        scope.launch {
            GarsavanLogger.debug(TAG, "setExtraParameterForKey is not supported for LevelPlayAdView")
        }
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch {
            GarsavanLogger.debug(TAG, "setLocalExtraParameterForKey is not supported for LevelPlayAdView")
        }
    }

    override fun setCustomData(value: String?) {
        scope.launch {
            GarsavanLogger.debug(TAG, "setCustomData is not supported for LevelPlayAdView")
        }
    }

    companion object {
        private const val TAG = "LevelPlayAdView"
    }
}
