/*
 * Drives banner and MREC views over LevelPlay mediation. Each view wraps a LevelPlayBannerAdView
 * as its only child and forwards callbacks to an AdCalls recorder. Bid, revenue and click events
 * go to one backend that the companion starts once for the class and closes after the last test.
 * @Before runs initSdk with LevelPlay again before every test.
 */
package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import kotlinx.serialization.json.jsonPrimitive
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
    fun init() { initSdk(backend.url, GarsavanMediationType.LevelPlay) }

    @Test
    fun bannerLoadsThroughLevelPlayViewAndEventsReachBackend() {
        val view = GarsavanSdk.Ads.createBannerAdView("pub-banner")
        val calls = AdCalls()
        view.setListener(calls)
        view.setPlacement("home")
        view.load()
        // Each load yields three callbacks, in the order asserted below: loaded, revenue, clicked.
        waitFor { calls.size == 3 }

        assertEquals(listOf("loaded:pub-banner", "revenue:pub-banner", "clicked:pub-banner"), calls)
        assertEquals("BANNER", calls.ads[0].adFormat)
        val banner = view.getChildAt(0) as LevelPlayBannerAdView
        // The view's placement and the banner size both reach the LevelPlay child view.
        assertEquals(listOf(LevelPlayAdSize.BANNER, "home"), listOf(banner.config.adSize, banner.placement))
        // Backend events arrive asynchronously, so they are polled until every type appears for
        // this unit.
        waitFor { listOf("bidResponse", "estimatedAdRevenue", "adClicked").all { backend.events(it, "adUnitId" to "pub-banner").any() } }
        val revenue = backend.events("estimatedAdRevenue", "adUnitId" to "pub-banner").first()
        assertEquals("levelplay", revenue["networkPlatform"]!!.jsonPrimitive.content)
    }

    @Test
    fun mrecFollowsRefreshReloadAndDestroyAndNoFillFails() {
        val view = GarsavanSdk.Ads.createMrecAdView("pub-mrec")
        val calls = AdCalls()
        view.setListener(calls)
        view.load()
        // This is called right after load, before the child has loaded, and the child still ends
        // with auto-refresh off.
        view.stopAutoRefresh()
        waitFor { calls.size == 3 }
        val first = view.getChildAt(0) as LevelPlayBannerAdView
        assertEquals(LevelPlayAdSize.MEDIUM_RECTANGLE, first.config.adSize)
        assertFalse(first.isAutoRefreshEnabled)
        view.startAutoRefresh()
        waitFor { first.isAutoRefreshEnabled }

        // A second load replaces the child: the first LevelPlay view is destroyed and exactly one
        // child remains.
        view.load()
        waitFor { calls.size == 6 }
        val second = view.getChildAt(0) as LevelPlayBannerAdView
        assertTrue(first.isDestroyed && second !== first && view.childCount == 1)
        view.destroy()
        waitFor { view.childCount == 0 }
        assertTrue(second.isDestroyed)

        // Listing the unit in LevelPlay.noFillAdUnitIds makes its load fail, which the view
        // reports as loadFailed and the backend as a bid response with isSuccess false.
        LevelPlay.noFillAdUnitIds += "empty-mrec"
        val empty = GarsavanSdk.Ads.createMrecAdView("empty-mrec")
        empty.setListener(calls)
        empty.load()
        waitFor { "loadFailed:empty-mrec" in calls }
        waitFor { backend.events("bidResponse", "adUnitId" to "empty-mrec", "isSuccess" to false).any() }
    }

    companion object {
        private lateinit var backend: TestBackend

        @JvmStatic @BeforeClass
        fun start() { backend = TestBackend() }

        @JvmStatic @AfterClass
        fun stop() = backend.close()
    }
}
