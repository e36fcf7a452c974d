/*
 * Points the SDK at a local TestBackend and initializes it for analytics only. A payload with a
 * list value must not reach the backend. A valid payload must arrive with its string trimmed, and
 * a state update must arrive too. Both must carry environment attributes with an advertisingId
 * key. The test then initializes again with LevelPlay mediation, expects the trial group, and
 * loads an interstitial whose only callback is "loaded".
 */
package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsThenAdsInitTest {
    private val backend = TestBackend()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.close()

    @Test
    fun analyticsEventsReachBackendThenMediationUpgradesToAds() {
        // ProdOrDevEnvironment.provide reads this property in place of the per-app URL, so it is
        // set before initialize.
        System.setProperty("garsavan.endpoint", backend.url)
        GarsavanSdk.initialize(context, GarsavanInitConfig("trial-key", "trial-app", "user-1"), null, null)
        // The list is not a JSON primitive, so validatePayload refuses this payload.
        GarsavanSdk.Analytics.logEvent("refused", mapOf("items" to listOf(1)))
        GarsavanSdk.Analytics.logEvent("level_end", mapOf("level" to 3, "name" to "  boss  "))
        GarsavanSdk.Analytics.updateUserState(mapOf("coins" to 10))

        waitFor { backend.events("core").any() && backend.events("stateUpdate").any() }
        // single: the refused one was not sent
        val (core, state) = listOf("core", "stateUpdate").map { backend.events(it).single() }
        // "  boss  " arrives trimmed to "boss", and the number is unchanged.
        assertEquals(Json.parseToJsonElement("""{"level":3,"name":"boss"}"""), core["customPayload"])
        assertEquals(Json.parseToJsonElement("""{"coins":10}"""), state["userStateAttributes"])
        // Both events must include environmentAttributes with an advertisingId key.
        listOf(core, state).forEach { assertNotNull(it["environmentAttributes"]!!.jsonObject["advertisingId"]) }

        val response = initSdk(backend.url, GarsavanMediationType.LevelPlay, "trial")
        assertEquals(GarsavanUserGroup.TRIAL, response.smartFloors!!.userGroup)
        val calls = AdCalls()
        GarsavanSdk.Ads.loadInterstitial("pub-inter", calls)
        waitFor { calls.isNotEmpty() }
        // Exactly one callback, "loaded", is expected.
        assertEquals(listOf("loaded"), calls.names)
    }
}
