package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.CoreEvent
import com.garsavan.internal.backend.model.StateUpdateEvent
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the events when called and queues them in [scope]; EventRepository drops invalid ones.
 */
internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
) : GarsavanAnalytics {

    override fun logEvent(eventName: String, customPayload: Map<String, Any?>?) {
        val p = eventRepository.createBaseEventParams()
        queue(CoreEvent(p.eventId, p.appId, p.eventTime, p.userId, eventName, customPayload?.toJsonObject()))
    }

    override fun updateUserState(userStateAttributes: Map<String, Any?>) {
        val p = eventRepository.createBaseEventParams()
        queue(StateUpdateEvent(p.eventId, p.appId, p.eventTime, p.userId, userStateAttributes.toJsonObject()))
    }

    private fun queue(event: BaseEvent) {
        scope.launch { eventRepository.queueEvent(event) }
    }

    /**
     * Any value other than a string, number, boolean or null becomes an empty nested object, which
     * validatePayload refuses, so such an event is not sent.
     */
    private fun Map<String, Any?>.toJsonObject(): JsonObject = JsonObject(
        mapValues { (_, value) ->
            when (value) {
                null -> JsonNull
                is String -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonObject(emptyMap())
            }
        }
    )
}
