/*
 * Checks that events queue in persistent storage and are sent only once both backend and network
 * are available, even across a restart. The SDK first points at a port with no server, so the
 * first send fails and is logged. A Python stub backend then starts on that port; it must receive
 * the event, and the event must leave the queue. With the active network removed, a new event
 * stays queued. After the SDK scope is cancelled, a fresh EventsApiClient on the same storage must
 * hold the event back until the network returns.
 */
package com.garsavan

import android.net.ConnectivityManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.storage.LocalStorageImpl
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventDeliveryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The stub backend writes the events it receives to this file, which the test reads to check
     * delivery.
     */
    private val log = File.createTempFile("events", ".jsonl")
    private var backend: Process? = null

    @After
    fun stop() {
        backend?.destroy()
    }

    @Test
    fun queuedEventsWaitForBackendAndNetworkAndOutliveARestart() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("garsavan.endpoint", "http://127.0.0.1:$port")
        GarsavanSdk.initialize(context, GarsavanInitConfig("trial-key", "trial-app", "user-1"), null, null)
        val storage = LocalStorageImpl(context)
        val queued = { name: String -> name in queuedEvents(storage) }

        GarsavanSdk.Analytics.logEvent("after_backend_down")
        // Any log under the EventsApiClient tag is taken as the sign that a send has failed.
        waitFor { ShadowLog.getLogsForTag("Garsavan/EventsApiClient").isNotEmpty() } // a send failed
        backend = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "$port", "--events-log", log.path)
            .start().also { it.inputStream.bufferedReader().readLine() }
        waitFor { "after_backend_down" in log.readText() && !queued("after_backend_down") }

        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        // With no active network, ConnectivityMonitor.isOnline is false, so awaitConnected keeps
        // polling every second.
        shadowOf(manager).setActiveNetworkInfo(null)
        GarsavanSdk.Analytics.logEvent("after_offline")
        waitFor { queued("after_offline") }
        // Cancelling the scope stops the old client's coroutines, so the queued event survives
        // only in storage.
        DependencyContainer.sdkScope.cancel() // the app ends; after a restart:
        // The new client uses the same storage and port, standing for the restarted app; the test
        // expects it to pick up the stored queue on its own.
        EventsApiClient(
            GlobalScope, "trial-key", "http://127.0.0.1:$port", SystemTimeProvider(),
            ApplicationLifecycleObserver(GlobalScope, ProcessLifecycleOwner.get().lifecycle), storage, ConnectivityMonitor(context),
        )
        // For these 500 ms the device stays offline, so the event must not arrive.
        Thread.sleep(500)
        assertFalse("after_offline" in log.readText())
        // Once the network is back, awaitConnected returns on its next one-second check and the
        // stored event can be sent.
        shadowOf(manager).setActiveNetworkInfo(network)
        waitFor { "after_offline" in log.readText() }
    }
}
