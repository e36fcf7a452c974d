package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.unity3d.mediation.LevelPlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LevelPlayHoldoutInitTest {
    private val backend = TestBackend()

    @After
    fun stop() = backend.close()

    @Test
    fun holdoutUserGetsHoldoutFloorsWithoutStrategy() {
        System.setProperty("garsavan.endpoint", backend.url)
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(
            RuntimeEnvironment.getApplication(),
            GarsavanInitConfig("holdout-key", "holdout-app", "user-2"),
            GarsavanMediationInfo(GarsavanMediationType.LevelPlay, "lp-key"),
        ) { response = it }
        waitFor { response != null }

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isForceHoldout = false), response!!.smartFloors)
        assertEquals("lp-key" to "user-2", LevelPlay.appKey to LevelPlay.userId)
        assertNull(DependencyContainer.configRepository.strategy)
        waitFor { "sdkInitializeCompleted" in backend.eventTypes() }
        val settings = """"isHoldout": true, "isSuccess": true, "settings": {"autoRetryHighCpm": false"""
        assertTrue(settings in backend.eventsLog.readText())
    }
}
