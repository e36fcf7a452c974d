/*
 * Checks a LevelPlay init for the default holdout app. The response carries non-forced holdout
 * floors, and LevelPlay receives the app key and user id. No strategy is kept, and the completed
 * event records holdout settings.
 */
package com.garsavan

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

@RunWith(RobolectricTestRunner::class)
class LevelPlayHoldoutInitTest {
    private val backend = TestBackend()

    @After
    fun stop() = backend.close()

    @Test
    fun holdoutUserGetsHoldoutFloorsWithoutStrategy() {
        val response = initSdk(backend.url, GarsavanMediationType.LevelPlay)

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isForceHoldout = false), response.smartFloors)
        assertEquals("key" to "user-1", LevelPlay.appKey to LevelPlay.userId)
        assertNull(DependencyContainer.configRepository.strategy)
        waitFor { backend.events("sdkInitializeCompleted").any() }
        // This is matched as raw text in the events log, so spacing and key order must match what
        // the backend writes.
        val settings = """"isHoldout": true, "isSuccess": true, "settings": {"autoRetryHighCpm": false"""
        assertTrue(settings in backend.eventsLog.readText())
    }
}
