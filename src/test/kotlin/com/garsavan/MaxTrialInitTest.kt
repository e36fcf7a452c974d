package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
        GarsavanSdk.initialize(context, config, mediation) { response = it }
        waitFor { response != null }

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isForceHoldout = false), response!!.smartFloors)
        waitFor { backend.eventTypes().containsAll(listOf("sdkInitializeAttempt", "sdkInitializeCompleted")) }

        var second: GarsavanInitResponse? = null
        GarsavanSdk.initialize(context, config, mediation) { second = it }
        assertSame(response!!.smartFloors, second!!.smartFloors)
    }
}
