/*
 * Checks that initializing with no active network and no cached config still completes with forced
 * holdout floors. It also checks that the completion event is queued locally as unsuccessful and
 * that holdout interstitials still load. Each test starts its own backend, and @After closes it.
 */
package com.garsavan

import android.net.ConnectivityManager
import com.garsavan.internal.storage.LocalStorageImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForcedHoldoutInitTest {
    private val backend = TestBackend()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.close()

    @Test
    fun offlineWithoutCacheForcesHoldoutAndHoldoutAdsStillLoad() {
        // This has to run before initSdk, because the missing active network is what drives init
        // to the forced holdout group.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val response = initSdk(backend.url, app = "trial")
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isForceHoldout = true), response.smartFloors)
        // Offline, the completed event waits in the stored queue, reported as no success.
        val storage = LocalStorageImpl(context)
        val queue = { queuedEvents(storage) }
        waitFor { "sdkInitializeCompleted" in queue() }
        assertTrue(""""isSuccess":false""" in queue())

        // The interstitial loads right after an offline init, with no config ever received from
        // the backend.
        val calls = AdCalls()
        GarsavanSdk.Ads.loadInterstitial("pub-inter", calls)
        waitFor { calls.isNotEmpty() }
        assertEquals(listOf("loaded:pub-inter"), calls)
    }
}
