package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
        System.setProperty("garsavan.endpoint", backend.url)
        val config = GarsavanInitConfig("trial-key", "trial-app", "user-1")
        GarsavanSdk.initialize(context, config, null, null)
        GarsavanSdk.Analytics.logEvent("refused", mapOf("items" to listOf(1)))
        GarsavanSdk.Analytics.logEvent("level_end", mapOf("level" to 3, "name" to "  boss  "))
        GarsavanSdk.Analytics.updateUserState(mapOf("coins" to 10))

        waitFor { backend.eventTypes().containsAll(listOf("core", "stateUpdate")) }
        // single: the refused one was not sent
        val (core, state) = listOf("core", "stateUpdate").map { type -> backend.events().single { it["type"]!!.jsonPrimitive.content == type } }
        assertEquals(Json.parseToJsonElement("""{"level":3,"name":"boss"}"""), core["customPayload"])
        assertEquals(Json.parseToJsonElement("""{"coins":10}"""), state["userStateAttributes"])
        listOf(core, state).forEach { assertNotNull(it["environmentAttributes"]!!.jsonObject["advertisingId"]) }

        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(context, config, GarsavanMediationInfo(GarsavanMediationType.LevelPlay, "lp-key")) { response = it }
        waitFor { response != null }
        assertEquals(GarsavanUserGroup.TRIAL, response!!.smartFloors!!.userGroup)
        val recorder = AdRecorder()
        GarsavanSdk.Ads.loadInterstitial("pub-inter", recorder)
        waitFor { recorder.calls.isNotEmpty() }
        assertEquals("loaded", recorder.calls.single().substringBefore(':'))
    }
}
