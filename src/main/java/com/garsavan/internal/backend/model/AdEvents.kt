/*
 * Declares the serializable backend events for ad loads, clicks, hides, show failures, revenue and
 * loads made before mediation initialization. Each class carries the four base fields, its own
 * data and optional environment attributes, and fixes its eventType in the body. The logging
 * functions in AdEventRepository pass arguments by position, so they rely on these constructor
 * orders. The file-wide opt-in is needed for the experimental @EncodeDefault.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The result of an ad load; [mediator] holds the country code the mediation SDK reported.
 */
@Serializable
@SerialName("bidResponse")
internal data class BidResponseEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val requestId: String,
    val adLoadId: String,
    val placementName: String?,
    val placementFormat: String,
    val adNetwork: String?,
    val adUnitId: String,
    val isSuccess: Boolean,
    val failReason: String?,
    val bidPrice: Double?,
    val adSourceName: String?,
    val isHoldout: Boolean,
    val initSuccess: Boolean?,
    val latency: Long?,
    val placementFormatExpectedFromCaller: String,
    val mediator: String,
    val mediatorName: String,
    val overrideBidFloor: Double?,
    val isFallback: Boolean?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "bidResponse"
}

/**
 * A click during a show, with the load's ids and the ad's network and creative.
 */
@Serializable
@SerialName("adClicked")
internal data class AdClickedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val requestId: String,
    val adLoadId: String,
    val placementTag: String?,
    val adUnitId: String,
    val adFormat: String,
    val networkName: String?,
    val creativeId: String?,
    val isHoldout: Boolean,
    val isInitSuccess: Boolean?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "adClicked"
}

/**
 * Sent when a shown ad is closed; its fields mirror the click event one for one.
 */
@Serializable
@SerialName("adHidden")
internal data class AdHiddenEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val requestId: String,
    val adLoadId: String,
    val placementTag: String?,
    val adUnitId: String,
    val adFormat: String,
    val networkName: String?,
    val creativeId: String?,
    val isHoldout: Boolean,
    val isInitSuccess: Boolean?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "adHidden"
}

/**
 * The ids are null when the show failed before any ad existed (mediation SDK not initialized).
 */
@Serializable
@SerialName("adShowFailed")
internal data class AdShowFailedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val requestId: String?,
    val adLoadId: String?,
    val adFormat: String,
    val networkName: String?,
    val creativeId: String?,
    val isHoldout: Boolean,
    val isInitSuccess: Boolean?,
    val errorMessage: String,
    val adUnitId: String?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    /**
     * Written even when the ids are null; the null ids themselves are omitted under explicitNulls
     * = false.
     */
    @EncodeDefault
    override val eventType: String = "adShowFailed"
}

/**
 * Extends the click event's fields with revenue, original format, country, network platform,
 * override floor and fallback flag.
 */
@Serializable
@SerialName("estimatedAdRevenue")
internal data class EstimatedAdRevenueEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val requestId: String,
    val adLoadId: String,
    val placementTag: String?,
    val adUnitId: String,
    val adFormat: String,
    val networkName: String?,
    val revenue: Double?,
    val creativeId: String?,
    val isHoldout: Boolean,
    val isInitSuccess: Boolean?,
    val originalAdFormat: String,
    val countryCode: String,
    val networkPlatform: String,
    val overrideBidFloor: Double?,
    val isFallback: Boolean?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "estimatedAdRevenue"
}

/**
 * A load called while the mediation SDK was not initialized.
 */
@Serializable
@SerialName("sequentialCallDueToInitializationError")
internal data class SequentialCallDueToInitializationErrorEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val adFormatType: String,
    val errorMessage: String,
    val isInitSuccess: Boolean?,
    val isHoldoutUser: Boolean,
    val mediatorName: String?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    /**
     * Unlike the ad events it has no request or load ids, and mediatorName may be null.
     */
    @EncodeDefault
    override val eventType: String = "sequentialCallDueToInitializationError"
}
