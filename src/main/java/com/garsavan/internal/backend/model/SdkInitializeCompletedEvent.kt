/*
 * Describes a serializable record of SDK initialization finishing: success and holdout flags,
 * optional settings and stored-data timestamp, latency, and the event fields it overrides from
 * BaseEvent.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed for the experimental EncodeDefault; the serial name equals the eventType
 * default, so both carry the same string.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeCompleted")
internal data class SdkInitializeCompletedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val isHoldout: Boolean,
    val isSuccess: Boolean,
    val settings: InitSettingsPayload?,
    val storedDataTimestamp: Long?,
    val initializationLatencyMs: Long,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    // Always written out, even though it only ever holds its default value
    @EncodeDefault
    override val eventType: String = "sdkInitializeCompleted"
}
