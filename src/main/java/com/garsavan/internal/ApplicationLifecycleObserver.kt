package com.garsavan.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.garsavan.internal.coroutines.DispatcherProvider

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Observes the process lifecycle; as the events client's barrier it lets sending start once the
 * process is created.
 */
internal class ApplicationLifecycleObserver(
    scope: CoroutineScope,
    lifecycle: Lifecycle,
) : DefaultLifecycleObserver {
    private val created = CompletableDeferred<Unit>()

    init {
        scope.launch(DispatcherProvider().main) { lifecycle.addObserver(this@ApplicationLifecycleObserver) }
    }

    override fun onCreate(owner: LifecycleOwner) {
        created.complete(Unit)
    }

    suspend fun awaitReady() {
        created.await()
    }
}
