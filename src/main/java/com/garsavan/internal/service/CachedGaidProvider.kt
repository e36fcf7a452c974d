package com.garsavan.internal.service

import com.garsavan.internal.coroutines.DispatcherProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Fetches the advertising id once in the background and caches it; [get] fetches while none is
 * cached.
 */
internal class CachedGaidProvider(
    private val provider: DefaultGaidProvider,
    scope: CoroutineScope,
) {
    @Volatile
    private var cached: String? = null
    private val mutex = Mutex()

    init {
        scope.launch { get() }
    }

    suspend fun get(): String? = cached ?: mutex.withLock {
        cached ?: withContext(DispatcherProvider().io) { provider.get() }.also { cached = it }
    }
}
