/*
 * Stores the session id, start time and last-activity time as strings in LocalStorage. One mutex
 * guards every access, so concurrent callers get the same session. Each public method goes through
 * current(), which reuses the stored session while it is within the timeout and otherwise writes a
 * new one. Only updateActivityTime moves the last-activity time forward, so the timeout counts
 * from the last such call.
 */
package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage

import java.util.UUID

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the session in [storage]. A new session starts when none is stored or after 30 minutes
 * without activity.
 */
internal class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
) {
    data class Session(val id: String, val startTime: Long)

    private val mutex = Mutex()

    suspend fun getSession(): Session = mutex.withLock { current() }

    suspend fun refreshSession() {
        mutex.withLock { current() }
    }

    suspend fun updateActivityTime() {
        mutex.withLock {
            current()
            storage.putString(KEY_LAST_ACTIVITY, timeProvider.currentTimeMillis().toString())
        }
    }

    /**
     * Called only with the mutex held. Mutex is not reentrant, so calling a public method from
     * here would deadlock.
     */
    private suspend fun current(): Session {
        val now = timeProvider.currentTimeMillis()
        val id = storage.getString(KEY_ID)
        val start = storage.getString(KEY_START)?.toLongOrNull()
        // Without a stored activity time, the timeout is counted from the session start.
        val lastActivity = storage.getString(KEY_LAST_ACTIVITY)?.toLongOrNull() ?: start
        // With a last activity of 0, a now of 1_799_999 keeps the session and a now of 1_800_000
        // starts a new one; a clock that moved backwards gives a negative gap and keeps it.
        if (id != null && start != null && lastActivity != null && now - lastActivity < TIMEOUT_MS) {
            return Session(id, start)
        }
        // A missing or unparsable stored value also leads here, replacing all three keys with a
        // fresh random id and the current time.
        val session = Session(UUID.randomUUID().toString(), now)
        storage.putString(KEY_ID, session.id)
        storage.putString(KEY_START, now.toString())
        storage.putString(KEY_LAST_ACTIVITY, now.toString())
        return session
    }

    companion object {
        private const val KEY_ID = "session_id"
        private const val KEY_START = "session_start_time"
        private const val KEY_LAST_ACTIVITY = "session_last_activity_time"
        /**
         * 30 minutes, which is 1_800_000 ms.
         */
        private const val TIMEOUT_MS = 30 * 60 * 1000L
    }
}
