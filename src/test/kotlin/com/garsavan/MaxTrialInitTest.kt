package com.garsavan

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaxTrialInitTest {
    private val backend = TestBackend()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.close()

    @Test
    fun trialUserGetsTrialFloorsAndInitEventsReachBackend() {
        System.setProperty("garsavan.endpoint", backend.url)
        val config = GarsavanInitConfig("trial-key", "trial-app", "user-1")
        val mediation = GarsavanMediationInfo(GarsavanMediationType.MAX, "max-key")
        var response: GarsavanInitResponse? = null
        val start = System.currentTimeMillis()
        GarsavanSdk.initialize(context, config, mediation) { response = it }
        waitFor { response != null }
        val elapsed = System.currentTimeMillis() - start

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isForceHoldout = false), response!!.smartFloors)
        assertEquals("user-1", AppLovinSdk.getInstance(context).settings.userIdentifier)
        assertEquals(4, DependencyContainer.configRepository.strategy!!.interstitial!!.adUnits.size)
        waitFor { backend.eventTypes().containsAll(listOf("sdkInitializeAttempt", "sdkInitializeCompleted")) }
        val completed = backend.events().single { it["type"]!!.jsonPrimitive.content == "sdkInitializeCompleted" }
        assertEquals(
            Json.parseToJsonElement(
                """{"autoRetryHighCpm":true,"backToBackHighCpm":true,"maxAdUnitsRegistered":""" +
                    """{"interstitial":5,"rewarded":5,"banner":1,"mrec":1,"appOpen":0}}""",
            ),
            completed["settings"],
        )
        assertTrue(completed["initializationLatencyMs"]!!.jsonPrimitive.long in 1..elapsed)

        var second: GarsavanInitResponse? = null
        GarsavanSdk.initialize(context, config, mediation) { second = it }
        assertSame(response!!.smartFloors, second!!.smartFloors)
    }
}
