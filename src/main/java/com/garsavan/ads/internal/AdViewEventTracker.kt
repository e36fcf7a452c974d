/*
 * Turns a banner or MREC view's load, click and revenue outcomes into backend events. Each event
 * is logged in its own coroutine on [scope], so the calling thread returns at once and never waits
 * on the repository. Load success and load failure share one bid-response path that differs only
 * in whether an ad is present. A failure carries just the caller's ad unit id, load id and
 * message.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Logs the events of a banner or MREC view. The events carry the view's [requestId]; the lambdas are
 * read when each event is built. [networkName] is the mediator's name.
 */
internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val requestId: String,
    private val isInitSuccess: () -> Boolean?,
    private val isHoldout: () -> Boolean,
    private val adFormat: GarsavanAdFormatType,
    private val countryCode: () -> String,
    private val networkName: String,
) {
    fun trackLoadSuccess(ad: GarsavanAdInternal) {
        trackBidResponse(ad.adUnitId, ad.adLoadId, ad, failReason = null)
    }

    fun trackLoadFailed(adUnitId: String, adLoadId: String, errorMessage: String) {
        trackBidResponse(adUnitId, adLoadId, ad = null, failReason = errorMessage)
    }

    /**
     * Click and revenue events use the ad's own adLoadId; for a view ad that equals the per-load
     * id the view assigned.
     */
    fun trackClicked(ad: GarsavanAdInternal) {
        scope.launch {
            eventRepository.logAdClickedEvent(
                requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, ad.adFormat, ad.networkName, ad.creativeId,
                isHoldout(), isInitSuccess(),
            )
        }
    }

    /**
     * The view's creation format goes in as originalAdFormat, while adFormat is the one the ad
     * itself reports.
     */
    fun trackRevenue(ad: GarsavanAdInternal) {
        scope.launch {
            eventRepository.logEstimatedAdRevenueEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adUnitId = ad.adUnitId,
                adFormat = ad.adFormat,
                networkName = ad.networkName,
                revenue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                isInitSuccess = isInitSuccess(),
                originalAdFormat = adFormat.name,
                countryCode = countryCode(),
                networkPlatform = networkName,
                overrideBidFloor = null,
                isFallback = null,
            )
        }
    }

    /**
     * isSuccess depends only on failReason. For example, a failed load with "BANNER ad load
     * failed: ..." gives isSuccess false and a null bid price, and placementFormat falls back to
     * this tracker's format name, such as BANNER.
     */
    private fun trackBidResponse(adUnitId: String, adLoadId: String, ad: GarsavanAdInternal?, failReason: String?) {
        scope.launch {
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = adLoadId,
                placementName = ad?.placementTag,
                placementFormat = ad?.adFormat ?: adFormat.name,
                adNetwork = ad?.networkName,
                adUnitId = adUnitId,
                isSuccess = failReason == null,
                failReason = failReason,
                bidPrice = ad?.revenue,
                adSourceName = ad?.creativeId,
                isHoldout = isHoldout(),
                initSuccess = isInitSuccess(),
                latency = ad?.latency,
                placementFormatExpectedFromCaller = adFormat.name,
                mediator = countryCode(),
                mediatorName = networkName,
                overrideBidFloor = null,
                isFallback = null,
            )
        }
    }
}
