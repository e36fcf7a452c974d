/*
 * Checks a MAX init for the trial app. The response carries trial floors, MAX gets the user id,
 * and the strategy holds four interstitial units. The completed event must carry the expected
 * settings and a plausible latency. A second initialize call then answers with the same smart
 * floors object. Each test starts and closes its own backend.
 */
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
        val start = System.currentTimeMillis()
        val response = initSdk(backend.url, app = "trial")
        // This wall time, measured around initSdk, bounds the reported latency from above.
        val elapsed = System.currentTimeMillis() - start

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isForceHoldout = false), response.smartFloors)
        assertEquals("user-1", AppLovinSdk.getInstance(context).settings.userIdentifier)
        assertEquals(4, DependencyContainer.configRepository.strategy!!.interstitial!!.adUnits.size)
        waitFor { backend.events("sdkInitializeAttempt").any() && backend.events("sdkInitializeCompleted").any() }
        val completed = backend.events("sdkInitializeCompleted").single()
        assertEquals(
            Json.parseToJsonElement(
                """{"autoRetryHighCpm":true,"backToBackHighCpm":true,"maxAdUnitsRegistered":""" +
                    """{"interstitial":5,"rewarded":5,"banner":1,"mrec":1,"appOpen":0}}""",
            ),
            completed["settings"],
        )
        // The latency must be at least 1 ms and at most the measured time; for example, a 120 ms
        // init allows any value from 1 to 120.
        assertTrue(completed["initializationLatencyMs"]!!.jsonPrimitive.long in 1..elapsed)

        var second: GarsavanInitResponse? = null
        val config = GarsavanInitConfig("trial-key", "trial-app", "user-1")
        // Reinitializing answers before initialize returns, since second is read right after with
        // no wait.
        GarsavanSdk.initialize(context, config, GarsavanMediationInfo(GarsavanMediationType.MAX, "key")) { second = it }
        assertSame(response.smartFloors, second!!.smartFloors)
    }
}
