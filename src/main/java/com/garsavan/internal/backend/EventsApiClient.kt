/*
 * Persists every queued event as a JSON string in a stored list and drains it from one coroutine
 * started at construction. queueEvent appends under queueMutex and signals a conflated channel;
 * the drain loop waits for the lifecycle barrier once per signal and for connectivity before each
 * batch, posts the whole stored list and removes what was sent.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Keeps queued events in [storage] and sends them, one send at a time, once [barrier] is ready
 * and the device is online. Failed sends keep their events and are retried after a growing delay.
 */
internal class EventsApiClient(
    scope: CoroutineScope,
    private val apiKey: String,
    baseEndpoint: String,
    timeProvider: TimeProvider,
    private val barrier: ApplicationLifecycleObserver,
    private val storage: LocalStorage,
    private val connectivityMonitor: ConnectivityMonitor,
    engine: HttpClientEngine = OkHttp.create(),
) : BaseApiClient(engine) {

    companion object {
        private const val TAG = "EventsApiClient"
        private const val QUEUE_KEY = "events_queue"
        /**
         * Delays double from this value on each failed send and stop at MAX: 1s, 2s, 4s, up to
         * 32s, then 60s instead of 64s.
         */
        private const val FIRST_RETRY_DELAY_MS = 1_000L
        private const val MAX_RETRY_DELAY_MS = 60_000L
    }

    private val eventsUrl = "$baseEndpoint/analytics/v1/events"
    private val queueSerializer = ListSerializer(String.serializer())
    private val queueMutex = Mutex()
    /**
     * Conflated, so a burst of queueEvent calls during a send leaves one pending signal; the loop
     * rereads the full queue anyway.
     */
    private val sendRequests = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            for (request in sendRequests) sendQueued()
        }
        // Events queued before a restart are still in storage.
        sendRequests.trySend(Unit)
    }

    suspend fun queueEvent(event: BaseEvent): Result<Boolean> = try {
        val eventJson = json.encodeToString(BaseEvent.serializer(), event)
        // Read, append and write happen under the lock, so two concurrent calls cannot each write
        // back a list missing the other's event.
        queueMutex.withLock { writeQueue(readQueue() + eventJson) }
        sendRequests.trySend(Unit)
        Result.success(true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "Failed to queue event", e)
        Result.failure(e)
    }

    private suspend fun sendQueued() {
        barrier.awaitReady()
        var retryDelay = FIRST_RETRY_DELAY_MS
        while (true) {
            connectivityMonitor.awaitConnected()
            // Reads the whole queue as one batch; events added during the post wait for the next
            // round.
            val batch = queueMutex.withLock { readQueue() }
            // An empty queue ends this drain; the loop in init then waits for the next signal.
            if (batch.isEmpty()) return
            if (post(batch)) {
                // Only this loop removes events and new ones are appended, so the sent ones are
                // the head of the queue.
                queueMutex.withLock { writeQueue(readQueue().drop(batch.size)) }
                retryDelay = FIRST_RETRY_DELAY_MS
            } else {
                delay(retryDelay)
                retryDelay = (retryDelay * 2).coerceAtMost(MAX_RETRY_DELAY_MS)
            }
        }
    }

    private suspend fun post(batch: List<String>): Boolean = try {
        val response = client.post(eventsUrl) {
            header(ConfigApiClient.API_KEY_HEADER, apiKey)
            // Events are already JSON, so they are joined as text: two stored events a and b give
            // the body {"events":[a,b]}.
            setBody(TextContent(batch.joinToString(",", "{\"events\":[", "]}"), contentType))
        }
        if (!response.status.isSuccess()) {
            GarsavanLogger.warn(TAG, "Sending ${batch.size} events failed with status ${response.status}")
        }
        // A non-2xx status counts as failure, so the batch stays stored and is retried.
        response.status.isSuccess()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        GarsavanLogger.warn(TAG, "Sending ${batch.size} events failed: ${e.message}")
        false
    }

    private suspend fun readQueue(): List<String> {
        // No stored value means no pending events.
        val text = storage.getString(QUEUE_KEY) ?: return emptyList()
        return try {
            json.decodeFromString(queueSerializer, text)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Dropping unreadable event queue", e)
            emptyList()
        }
    }

    private suspend fun writeQueue(events: List<String>) {
        storage.putString(QUEUE_KEY, json.encodeToString(queueSerializer, events))
    }
}
