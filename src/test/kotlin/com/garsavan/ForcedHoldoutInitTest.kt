package com.garsavan

import android.net.ConnectivityManager
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import org.junit.After
import org.junit.Assert.assertEquals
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
        System.setProperty("garsavan.endpoint", backend.url)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        var response: GarsavanInitResponse? = null
        val config = GarsavanInitConfig("trial-key", "trial-app", "user-1")
        GarsavanSdk.initialize(context, config, GarsavanMediationInfo(GarsavanMediationType.MAX, "key")) { response = it }
        waitFor { response != null }
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isForceHoldout = true), response!!.smartFloors)

        val recorder = AdRecorder()
        GarsavanSdk.Ads.loadInterstitial("pub-inter", recorder)
        waitFor { recorder.calls.isNotEmpty() }
        assertEquals(listOf("loaded:pub-inter"), recorder.calls)
    }
}
