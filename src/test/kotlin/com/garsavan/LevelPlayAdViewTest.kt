package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelPlayAdViewTest {
    @Before
    fun init() = initHoldoutAds(backend, GarsavanMediationType.LevelPlay)

    @Test
    fun bannerLoadsThroughLevelPlayViewAndEventsReachBackend() {
        val view = GarsavanSdk.Ads.createBannerAdView("pub-banner")
        val calls = ViewCalls()
        view.setListener(calls)
        view.setPlacement("home")
        view.load()
        waitFor { calls.size == 3 }

        assertEquals(listOf("loaded:pub-banner", "revenue:pub-banner", "clicked:pub-banner"), calls)
        assertEquals("BANNER", calls.ad!!.adFormat)
        val banner = view.getChildAt(0) as LevelPlayBannerAdView
        assertEquals(listOf(LevelPlayAdSize.BANNER, "home"), listOf(banner.config.adSize, banner.placement))
        waitFor { backend.eventTypesOf("pub-banner").containsAll(listOf("bidResponse", "estimatedAdRevenue", "adClicked")) }
        assertEquals("levelplay", backend.eventsOf("pub-banner").first { it.str("type") == "estimatedAdRevenue" }.str("networkPlatform"))
    }

    @Test
    fun mrecFollowsRefreshReloadAndDestroyAndNoFillFails() {
        val view = GarsavanSdk.Ads.createMrecAdView("pub-mrec")
        val calls = ViewCalls()
        view.setListener(calls)
        view.load()
        view.stopAutoRefresh()
        waitFor { calls.size == 3 }
        val first = view.getChildAt(0) as LevelPlayBannerAdView
        assertEquals(LevelPlayAdSize.MEDIUM_RECTANGLE, first.config.adSize)
        assertFalse(first.isAutoRefreshEnabled)
        view.startAutoRefresh()
        waitFor { first.isAutoRefreshEnabled }

        view.load()
        waitFor { calls.size == 6 }
        val second = view.getChildAt(0) as LevelPlayBannerAdView
        assertTrue(first.isDestroyed && second !== first && view.childCount == 1)
        view.destroy()
        waitFor { view.childCount == 0 }
        assertTrue(second.isDestroyed)

        LevelPlay.noFillAdUnitIds += "empty-mrec"
        val empty = GarsavanSdk.Ads.createMrecAdView("empty-mrec")
        empty.setListener(calls)
        empty.load()
        waitFor { "failed:empty-mrec" in calls }
        waitFor { backend.eventsOf("empty-mrec").any { it.str("isSuccess") == "false" } }
    }

    companion object {
        private lateinit var backend: TestBackend

        @JvmStatic @BeforeClass
        fun start() { backend = TestBackend() }

        @JvmStatic @AfterClass
        fun stop() = backend.close()
    }
}
