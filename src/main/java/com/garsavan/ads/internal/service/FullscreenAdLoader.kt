package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.toGarsavanAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads fullscreen ads in trial and holdout mode through the [FullscreenAdapter]
 * and logs bid response events for loaded ads.
 */
internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val mediatorCountryCodeProvider: () -> String,
    private val mediatorName: String,
    private val configRepository: ConfigRepository
) {
    /**
     * Loads an ad in trial mode.
     *
     * @param publisherAdUnitId The publisher's ad unit ID.
     * @return LoadEvent.Success with GarsavanAd containing the loaded ad.
     */
    suspend fun loadTrial(publisherAdUnitId: String): LoadEvent {
        // Trial loading has no failure branch, so this method never returns NoFill. Anything the
        // adapter throws reaches the caller.
        val adapterAd = fullscreenAdapter.loadTrial(
            adFormatType = adFormatType,
            publisherAdUnitId = publisherAdUnitId,
            trackAdSequentialCall = ::trackAdSequentialCall
        )

        GarsavanLogger.info(TAG, "Ad loaded for $adFormatType: ${adapterAd.adUnitId}")
        return LoadEvent.Success(adapterAd.toGarsavanAd())
    }

    /**
     * Loads an ad in holdout mode.
     *
     * @param adUnitId The ad unit ID to load.
     * @param requestId The request ID for the load.
     * @return LoadEvent.Success with the loaded ad, or LoadEvent.NoFill with the error message.
     */
    suspend fun loadHoldout(adUnitId: String, requestId: String): LoadEvent {
        val result = fullscreenAdapter.loadHoldout(
            adFormatType = adFormatType,
            adUnit = AdUnit(adUnitId),
            requestId = requestId,
            trackAdSequentialCall = ::trackAdSequentialCall
        )

        // A holdout failure becomes NoFill instead of an exception. A null message is replaced
        // with "Unknown error", and the error carries the requested adUnitId.
        return result.fold(
            onSuccess = { LoadEvent.Success(it.toGarsavanAd()) },
            onFailure = { LoadEvent.NoFill(GarsavanAdError(it.message ?: "Unknown error", adUnitId)) }
        )
    }

    // ============================================================
    // internal helpers
    // ============================================================

    /**
     * Logs a bid response event for the given ad; a blank fail message counts as success.
     */
    internal fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        // this is the expected format which caller is expecting and it may not be same as adFormatType in this loader.
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        loadFailMessage: String?
    ) {
        // Logging runs in a separate coroutine so the show callback returns at once. Its lifetime
        // and failures belong to scope.
        scope.launch {
            // These arguments are evaluated when the coroutine runs, not when the callback fires,
            // so isInitSuccess and the country code reflect that later moment. placementFormat
            // comes from the ad itself; the caller's expected format goes only into
            // placementFormatExpectedFromCaller. Ads that are not FullscreenAd log null for
            // overrideBidFloor and isFallback.
            eventRepository.logBidResponseEvent(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                placementName = ad.placementTag,
                placementFormat = ad.adFormat,
                adNetwork = ad.networkName,
                adUnitId = ad.adUnitId,
                isSuccess = loadFailMessage.isNullOrBlank(),
                failReason = loadFailMessage,
                bidPrice = ad.revenue,
                adSourceName = ad.creativeId,
                isHoldout = isHoldout,
                initSuccess = configRepository.isInitSuccess,
                latency = ad.latency,
                placementFormatExpectedFromCaller = placementFormat.name,
                mediator = mediatorCountryCodeProvider(),
                mediatorName = mediatorName,
                overrideBidFloor = (ad as? FullscreenAd)?.overrideBidFloor,
                isFallback = (ad as? FullscreenAd)?.isFallback
            )
        }
    }

    /**
     * The adapter is always told this loader's own format.
     */
    fun notifyShown() {
        fullscreenAdapter.notifyShown(adFormatType)
    }

    companion object {
        private const val TAG = "AdLoader"
    }
}
