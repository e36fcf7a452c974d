/*
 * Checks ConfigRepositoryImpl against a local TestBackend and against an endpoint with nothing
 * listening, and also checks the payload validation helpers. A test clock, the mutable now, feeds
 * both the cache and each repository, so tests move time by assigning it. Repositories made in one
 * test share the in-memory cache, so a later one sees what an earlier one stored.
 */
package com.garsavan.internal

import com.garsavan.TestBackend
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.validatePayload
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.InMemoryLocalStorage
import java.net.ServerSocket
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val backend = TestBackend()
    private var now = 1_000L
    private val time = object : TimeProvider { override fun currentTimeMillis() = now }
    private val cache = ConfigCache(InMemoryLocalStorage(), time)

    @After
    fun stop() = backend.close()

    /**
     * By default the URL names a local port that was just bound and released, so no server started
     * here listens on it.
     */
    private fun repository(endpoint: String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}") =
        RuntimeEnvironment.getApplication().let { context ->
            ConfigRepositoryImpl(
                ConfigApiClient("trial-key", "trial-app", endpoint), cache, GarsavanMediationType.MAX, "user-1", "2.4.0",
                TimeZone.getDefault(), Locale.US, time,
                DeviceInfoProvider(context, SessionManager(InMemoryLocalStorage(), time), CachedGaidProvider(DefaultGaidProvider(context), GlobalScope)),
                uniqueIdGenerator = { "new" },
            )
        }

    @Test
    fun freshInitWinsOverCacheAndIsCachedWithItsStrategy() = runBlocking {
        // This cached response is one the live init below must override.
        cache.save(ConfigInitResponse(inHoldout = true))
        val live = repository(backend.url)
        assertEquals(InitResponse.Trial(false, null), live.init().initResponse)
        live.fetchStrategy("fresh", "US").getOrThrow()

        now = 5_000L
        val down = repository()
        // With no server the init comes from the cache. The 1_000L matches the clock at the saves,
        // not the current 5_000.
        assertEquals(InitResponse.Trial(true, 1_000L), down.init().initResponse)
        // The strategy cached by the live fetch comes back, not one for the request id other.
        assertEquals("fresh", down.fetchStrategy("other", "US").getOrThrow().requestId)
    }

    @Test
    fun refreshStrategyWaitsOutItsTwoMinuteCooldown() = runBlocking {
        val repository = repository(backend.url)
        repository.fetchStrategy("first", "US").getOrThrow()
        // At 119_999 ms after the fetch, one short of two minutes, the refresh keeps the old
        // strategy.
        now += 119_999L
        repository.refreshStrategy()
        assertEquals("first", repository.strategy!!.requestId)
        // At exactly 120_000 ms the refresh fetches again.
        now += 1L
        repository.refreshStrategy()
        assertEquals("new", repository.strategy!!.requestId)
    }

    @Test
    fun payloadLimitsAndStringCorrection() {
        val one = JsonPrimitive(1)
        // The keys k1 to k49 plus one 40-character key with a null value make 50 keys in all, the
        // largest set here that still passes.
        val fifty = (1..49).associate { "k$it" to one } + ("k".repeat(40) to JsonNull)
        assertNull(JsonObject(fifty).validatePayload("p"))
        // Each of these fails on its own: a 51st key, a blank key, a 41-character key, and an
        // array value.
        for (bad in listOf(fifty + ("k51" to one), mapOf(" " to one), mapOf("k".repeat(41) to one), mapOf("a" to JsonArray(listOf())))) {
            assertNotNull(JsonObject(bad).validatePayload("p"))
        }
        // Strings are trimmed and cut to 256 characters, while numbers and nulls pass unchanged.
        val corrected = JsonObject(mapOf("s" to JsonPrimitive("  x  "), "l" to JsonPrimitive("y".repeat(300)), "n" to one, "z" to JsonNull))
        val expected = JsonObject(mapOf("s" to JsonPrimitive("x"), "l" to JsonPrimitive("y".repeat(256)), "n" to one, "z" to JsonNull))
        assertEquals(expected, corrected.correctPayloadStrings("core"))
    }
}
