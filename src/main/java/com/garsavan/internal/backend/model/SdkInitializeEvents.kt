/*
 * Event types for an SDK initialize attempt and its failure, the second with a reason string. Like
 * the other BaseEvent subclasses, each fixes eventType to its serial name.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("sdkInitializeAttempt")
internal data class SdkInitializeAttemptEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    /**
     * Without EncodeDefault this constant would be left out of the JSON as a default value.
     */
    @EncodeDefault
    override val eventType: String = "sdkInitializeAttempt"
}

@Serializable
@SerialName("sdkInitializeFailed")
internal data class SdkInitializeFailedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val failureReason: String,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "sdkInitializeFailed"
}
