/*
 * Seeds the persistent config cache at a fixed time of 1234 with a non-holdout init response, a
 * strategy with one interstitial ad unit and request id "cached-id". It then initializes against a
 * port where nothing listens. The test expects the trial group taken from the cache and the cached
 * request id in the config repository. It also expects a queued sdkInitializeCompleted event that
 * reports failure and the cached timestamp.
 */
package com.garsavan

import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.FormatStrategy
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorageImpl
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CachedInitTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun backendDownUsesCachedInitResponseAndStrategy() {
        val storage = LocalStorageImpl(context)
        val cache = ConfigCache(storage, object : TimeProvider { override fun currentTimeMillis() = 1234L })
        // The first positional argument of FetchStrategyResponse is the interstitial strategy.
        val strategy = FetchStrategyResponse(FormatStrategy(listOf(AdUnit("cached-unit"))))
        runBlocking { cache.save(ConfigInitResponse(inHoldout = false), strategy, "cached-id") }

        // ServerSocket(0) takes a free port and closes it at once, so connections to it are
        // refused, which stands for a backend that is down.
        val response = initSdk("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}", app = "trial")
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isForceHoldout = false), response.smartFloors)
        assertEquals("cached-id", DependencyContainer.configRepository.strategy!!.requestId)

        val queue = { queuedEvents(storage) }
        waitFor { "sdkInitializeCompleted" in queue() }
        // 1234 is the clock value at save, which the event reports as the stored data's time.
        assertTrue(""""isSuccess":false""" in queue() && """"storedDataTimestamp":1234""" in queue())
    }
}
