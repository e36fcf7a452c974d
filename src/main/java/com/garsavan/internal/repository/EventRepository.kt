/*
 * Builds analytics events for SDK initialization and sends them, along with any other BaseEvent,
 * through the events API client. Each log method stamps a new UUID event id, the current time and
 * the app and user ids, then hands the event to queueEvent. queueEvent attaches environment
 * attributes from the AttributesProvider, validates payloads, rejects an invalid event with a
 * failure Result, corrects payload strings, records activity time and only then queues the event.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.BaseEventParams
import com.garsavan.internal.backend.model.CoreEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.internal.backend.model.SdkInitializeCompletedEvent
import com.garsavan.internal.backend.model.SdkInitializeFailedEvent
import com.garsavan.internal.backend.model.StateUpdateEvent
import com.garsavan.internal.backend.model.copyWith
import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.validatePayload
import com.garsavan.internal.backend.model.withEnvironmentAttributes
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.UUID

/**
 * appId and userId are fixed per instance, so every event from one repository carries the same
 * pair.
 */
internal class EventRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String,
    private val attributesProvider: AttributesProvider
) {

    suspend fun logSdkInitializeAttemptEvent(): Result<Boolean> {
        val baseParams = createBaseEventParams()
        val event = SdkInitializeAttemptEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId
        )
        // Returns whatever queueEvent returns, so a validation failure or the client's result
        // reaches the caller.
        return queueEvent(event)
    }

    suspend fun logSdkInitializeFailedEvent(message: String): Result<Boolean> {
        val baseParams = createBaseEventParams()
        val event = SdkInitializeFailedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            failureReason = message
        )
        return queueEvent(event)
    }

    suspend fun logSdkInitializeCompletedEvent(
        isHoldout: Boolean,
        isSuccess: Boolean,
        settings: InitSettingsPayload?,
        storedDataTimestamp: Long?,
        initializationLatencyMs: Long
    ): Result<Boolean> {
        val baseParams = createBaseEventParams()
        val event = SdkInitializeCompletedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            isHoldout = isHoldout,
            isSuccess = isSuccess,
            settings = settings,
            storedDataTimestamp = storedDataTimestamp,
            initializationLatencyMs = initializationLatencyMs
        )
        return queueEvent(event)
    }

    suspend fun queueEvent(event: BaseEvent): Result<Boolean> {
        // Environment attributes are attached before validation, so the event that is validated is
        // the one that gets sent.
        val environmentAttributes = getEnvironmentAttributes()

        val eventWithEnv = event.withEnvironmentAttributes(environmentAttributes)

        val validationError = validateEvent(eventWithEnv)
        // On a validation error the event is logged and returned as a failure, and neither
        // activity time nor the client is touched.
        if (validationError != null) {
            GarsavanLogger.error(TAG, "Event dropped: $validationError")
            return Result.failure(IllegalArgumentException(validationError))
        }

        val correctedEvent = correctEvent(eventWithEnv)

        // Activity time is updated only for events that passed validation, just before they are
        // queued.
        updateActivityTime()

        return eventsApiClient.queueEvent(correctedEvent)
    }

    /**
     * Returns validatePayload's message for the event's payload, or null when valid; a CoreEvent
     * without customPayload and any type other than CoreEvent or StateUpdateEvent always yield
     * null.
     */
    private fun validateEvent(event: BaseEvent): String? {
        return when (event) {
            is CoreEvent -> {
                event.customPayload?.let { payload ->
                    payload.validatePayload("customPayload")
                }
            }
            is StateUpdateEvent -> {
                event.userStateAttributes.validatePayload("userStateAttributes")
            }
            else -> null
        }
    }

    /**
     * Passes the event type to correctPayloadStrings and rebuilds the event via copyWith; a
     * CoreEvent with a null customPayload is copied with a null payload.
     */
    private fun correctEvent(event: BaseEvent): BaseEvent {
        return when (event) {
            is CoreEvent -> {
                val correctedPayload = event.customPayload?.let { payload ->
                    payload.correctPayloadStrings(event.eventType)
                }
                event.copyWith(customPayload = correctedPayload)
            }
            is StateUpdateEvent -> {
                val correctedAttributes = event.userStateAttributes.correctPayloadStrings(event.eventType)
                event.copyWith(userStateAttributes = correctedAttributes)
            }
            else -> event // other event types are passed through unchanged
        }
    }

    /**
     * A new random UUID per call gives each event its own id, and eventTime is read when the
     * params are created, not when the event is queued.
     */
    internal fun createBaseEventParams(): BaseEventParams = BaseEventParams(
        eventId = UUID.randomUUID().toString(),
        eventTime = timeProvider.currentTimeMillis(),
        appId = appId,
        userId = userId,
    )

    internal suspend fun getEnvironmentAttributes(): EnvironmentAttributes =
        attributesProvider.get()

    /**
     * Both methods only delegate to the AttributesProvider that supplies the environment
     * attributes attached in queueEvent.
     */
    internal suspend fun refreshSession() {
        attributesProvider.refreshSession()
    }

    internal suspend fun updateActivityTime() {
        attributesProvider.updateActivityTime()
    }

    companion object {
        private const val TAG = "GarsavanAnalytics"
    }
}
