/*
 * Turns ad lifecycle data into backend event objects and queues them through EventRepository. Each
 * logging function fetches new base params, so every call gets its own event id and time, then
 * passes its arguments positionally to the event's constructor. The two track functions are
 * shorthands for events with no loaded ad behind them and discard the queue result.
 */
package com.garsavan.ads.internal.repository

import com.garsavan.internal.backend.model.AdClickedEvent
import com.garsavan.internal.backend.model.AdHiddenEvent
import com.garsavan.internal.backend.model.AdShowFailedEvent
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.BaseEventParams
import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.EstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.SequentialCallDueToInitializationErrorEvent
import com.garsavan.internal.repository.EventRepository

// The ad events, built with fresh base params and queued through EventRepository.queueEvent.

private suspend fun EventRepository.queue(build: (BaseEventParams) -> BaseEvent): Result<Boolean> =
    queueEvent(build(createBaseEventParams()))

/**
 * Arguments follow the BidResponseEvent constructor order; many neighbours share a type such as
 * String? or Boolean?, so swapping two still compiles and sends wrong fields.
 */
internal suspend fun EventRepository.logBidResponseEvent(
    requestId: String,
    adLoadId: String,
    placementName: String?,
    placementFormat: String,
    adNetwork: String?,
    adUnitId: String,
    isSuccess: Boolean,
    failReason: String?,
    bidPrice: Double?,
    adSourceName: String?,
    isHoldout: Boolean,
    initSuccess: Boolean?,
    latency: Long?,
    placementFormatExpectedFromCaller: String,
    mediator: String,
    mediatorName: String,
    overrideBidFloor: Double?,
    isFallback: Boolean?,
): Result<Boolean> = queue { p ->
    BidResponseEvent(
        p.eventId, p.appId, p.eventTime, p.userId, requestId, adLoadId, placementName, placementFormat, adNetwork,
        adUnitId, isSuccess, failReason, bidPrice, adSourceName, isHoldout, initSuccess, latency,
        placementFormatExpectedFromCaller, mediator, mediatorName, overrideBidFloor, isFallback,
    )
}

/**
 * Clicked and hidden events take identical parameters and differ only in the event class.
 */
internal suspend fun EventRepository.logAdClickedEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    adUnitId: String,
    adFormat: String,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
): Result<Boolean> = queue { p ->
    AdClickedEvent(
        p.eventId, p.appId, p.eventTime, p.userId, requestId, adLoadId, placementTag, adUnitId, adFormat,
        networkName, creativeId, isHoldout, isInitSuccess,
    )
}

/**
 * Same shape as the click event, so a field change to one usually needs the same change here.
 */
internal suspend fun EventRepository.logAdHiddenEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    adUnitId: String,
    adFormat: String,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
): Result<Boolean> = queue { p ->
    AdHiddenEvent(
        p.eventId, p.appId, p.eventTime, p.userId, requestId, adLoadId, placementTag, adUnitId, adFormat,
        networkName, creativeId, isHoldout, isInitSuccess,
    )
}

/**
 * Here adUnitId comes last, after errorMessage, matching AdShowFailedEvent rather than the other
 * events.
 */
internal suspend fun EventRepository.logAdShowFailedEvent(
    requestId: String?,
    adLoadId: String?,
    adFormat: String,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
    errorMessage: String,
    adUnitId: String?,
): Result<Boolean> = queue { p ->
    AdShowFailedEvent(
        p.eventId, p.appId, p.eventTime, p.userId, requestId, adLoadId, adFormat, networkName, creativeId,
        isHoldout, isInitSuccess, errorMessage, adUnitId,
    )
}

/**
 * originalAdFormat is carried alongside adFormat; with several positional Strings after adFormat,
 * the order in the call below is all that ties each value to its field.
 */
internal suspend fun EventRepository.logEstimatedAdRevenueEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    adUnitId: String,
    adFormat: String,
    networkName: String?,
    revenue: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
    originalAdFormat: String,
    countryCode: String,
    networkPlatform: String,
    overrideBidFloor: Double?,
    isFallback: Boolean?,
): Result<Boolean> = queue { p ->
    EstimatedAdRevenueEvent(
        p.eventId, p.appId, p.eventTime, p.userId, requestId, adLoadId, placementTag, adUnitId, adFormat,
        networkName, revenue, creativeId, isHoldout, isInitSuccess, originalAdFormat, countryCode,
        networkPlatform, overrideBidFloor, isFallback,
    )
}

/**
 * A show that failed before any ad existed, so the ad ids are null.
 */
internal suspend fun EventRepository.trackAdShowFailed(
    adFormatType: String,
    errorMessage: String,
    isInitSuccess: Boolean?,
    isHoldout: Boolean,
) {
    // Passes null for both ids, network, creative and ad unit, and drops the Result, so the caller
    // learns nothing about queueing.
    logAdShowFailedEvent(null, null, adFormatType, null, null, isHoldout, isInitSuccess, errorMessage, null)
}

internal suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adFormatType: String,
    errorMessage: String,
    isInitSuccess: Boolean?,
    isHoldoutUser: Boolean,
    mediatorName: String?,
) {
    // The Result of queue is dropped; this function returns Unit either way.
    queue { p ->
        SequentialCallDueToInitializationErrorEvent(
            p.eventId, p.appId, p.eventTime, p.userId, adFormatType, errorMessage, isInitSuccess, isHoldoutUser,
            mediatorName,
        )
    }
}
