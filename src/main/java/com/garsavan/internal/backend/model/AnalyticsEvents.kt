/*
 * Defines the two event types the app itself produces, a custom named event and a user-state
 * update, plus the rules their JSON payloads must meet. validatePayload refuses a payload and
 * returns the first reason. correctPayloadStrings trims and shortens its string values. copyWith
 * puts a corrected payload back into an event. Every other field of the event stays as it was.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.garsavan.internal.backend.model

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A custom event logged by the app.
 */
@Serializable
@SerialName("core")
internal data class CoreEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val eventName: String,
    val customPayload: JsonObject?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    /**
     * EncodeDefault keeps this constant in the encoded JSON even though it equals its default,
     * which the encoder would otherwise leave out; the value matches the serial name.
     */
    @EncodeDefault
    override val eventType: String = "core"
}

/**
 * An update of the user's state attributes.
 */
@Serializable
@SerialName("stateUpdate")
internal data class StateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val userStateAttributes: JsonObject,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "stateUpdate"
}

/**
 * Only the payload changes; eventId, eventTime and environmentAttributes stay as they were.
 */
internal fun CoreEvent.copyWith(customPayload: JsonObject?): CoreEvent = copy(customPayload = customPayload)

internal fun StateUpdateEvent.copyWith(userStateAttributes: JsonObject): StateUpdateEvent =
    copy(userStateAttributes = userStateAttributes)

// The payload rules of CoreEvent and StateUpdateEvent.
private const val TAG = "GarsavanAnalytics"
/**
 * A payload with 51 keys is refused; one with 50 passes.
 */
private const val MAX_PAYLOAD_KEYS = 50
/**
 * The limit counts UTF-16 characters, so a 41-character key is refused.
 */
private const val MAX_KEY_LENGTH = 40
/**
 * The limit is applied after trimming, so surrounding spaces never use up the allowance.
 */
private const val MAX_STRING_VALUE_LENGTH = 256

/**
 * Returns null for a valid payload, else the reason it is refused.
 */
internal fun JsonObject.validatePayload(fieldName: String): String? {
    // The key count is checked first, so an oversized payload is refused before any key is looked
    // at.
    if (size > MAX_PAYLOAD_KEYS) return "$fieldName has $size keys, at most $MAX_PAYLOAD_KEYS are allowed"
    for ((key, value) in this) {
        // A key of only spaces, such as "  ", counts as blank.
        if (key.isBlank()) return "$fieldName has a blank key"
        if (key.length > MAX_KEY_LENGTH) return "$fieldName key '$key' is longer than $MAX_KEY_LENGTH characters"
        // JsonNull is a JsonPrimitive; objects and arrays are not.
        if (value !is JsonPrimitive) return "$fieldName value of '$key' is not a string, number, boolean or null"
    }
    // An empty object passes every check.
    return null
}

/**
 * Trims string values and cuts them to [MAX_STRING_VALUE_LENGTH] characters.
 */
internal fun JsonObject.correctPayloadStrings(eventType: String): JsonObject = JsonObject(
    mapValues { (key, value) ->
        if (value !is JsonPrimitive || !value.isString) return@mapValues value
        // For example, "  boss  " becomes "boss", and a 300-character string with no spaces keeps
        // its first 256 characters; numbers, booleans and JsonNull skip this step because isString
        // is false for them.
        val corrected = value.content.trim().take(MAX_STRING_VALUE_LENGTH)
        // An unchanged value keeps its original instance and is not logged.
        if (corrected == value.content) return@mapValues value
        // The log reports the corrected length, not the original one.
        GarsavanLogger.warn(TAG, "$eventType: value of '$key' trimmed and cut to ${corrected.length} characters")
        JsonPrimitive(corrected)
    }
)
