package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * An event for the events backend. Subclasses are serialized with their serial name in "type".
 */
@Serializable
sealed class BaseEvent {
    abstract val eventId: String
    abstract val appId: String
    abstract val eventTime: Long
    abstract val userId: String
    abstract val eventType: String
    abstract val environmentAttributes: EnvironmentAttributes?
}

/**
 * The fields every event is built with.
 */
data class BaseEventParams(
    val eventId: String,
    val eventTime: Long,
    val appId: String,
    val userId: String,
)

/**
 * Device, session and advertising id attributes attached to every queued event.
 */
@Serializable
data class EnvironmentAttributes(
    val deviceManufacturer: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String?,
    val language: String,
    val country: String?,
    val sessionId: String,
    val sessionStartTime: Long,
    val advertisingId: String?,
)
