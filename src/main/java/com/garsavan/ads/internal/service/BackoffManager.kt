package com.garsavan.ads.internal.service

/**
 * Exponential backoff manager for ad retry scenarios.
 * 
 * The first call returns 0; afterwards intervals start at 2 seconds and double
 * on each call, capped at [maxBackoffMs]. [reset] starts the sequence over.
 */
internal class BackoffManager(
    private val maxBackoffMs: Long = MAX_BACKOFF_MS
) {
    
    companion object {
        const val MAX_BACKOFF_MS = 64000L
    }

    private var currentBackoffMs: Long = 0
    
    /**
     * Returns the next backoff interval in milliseconds and updates internal state.
     * Sequence: 0, 2s, 4s, 8s, ... up to [maxBackoffMs].
     */
    fun getNextBackoffMillis(): Long {
        // Returns the stored value before advancing, so the first call after construction or reset
        // gives 0.
        val backoff = currentBackoffMs
        // Zero is seeded with 2000 rather than doubled. The seed is not capped. With the default
        // cap the sequence is 0, 2000, 4000, …, 32000, 64000, 64000.
        currentBackoffMs = if (currentBackoffMs == 0L) 2000
                           else (currentBackoffMs * 2).coerceAtMost(maxBackoffMs)
        return backoff
    }
    
    /**
     * Resets the backoff so that the next interval is 0 again.
     */
    fun reset() {
        currentBackoffMs = 0L
    }
}
