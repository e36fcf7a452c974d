/*
 * Drives banner and MREC views over AppLovin MAX. Each view holds a MaxAdView as its only child
 * and passes placement, extra parameters and custom data to it. Callbacks are recorded in AdCalls,
 * and events go to a backend that the companion opens once and closes after all tests. @Before
 * runs initSdk with the default MAX mediation before each test.
 */
package com.garsavan

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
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
class MaxAdViewTest {
    @Before
    fun init() { initSdk(backend.url) }

    @Test
    fun bannerLoadsThroughMaxViewAndEventsReachBackend() {
        val view = GarsavanSdk.Ads.createBannerAdView("pub-banner")
        val calls = AdCalls()
        view.setListener(calls)
        view.setPlacement("home")
        view.setExtraParameterForKey("k", "v")
        view.setCustomData("cd")
        view.load()
        waitFor { calls.size == 3 }

        assertEquals(listOf("loaded:pub-banner", "revenue:pub-banner", "clicked:pub-banner"), calls)
        assertEquals(listOf("home", "BANNER"), calls.ads[0].run { listOf(placementTag, adFormat) })
        val max = view.getChildAt(0) as MaxAdView
        assertEquals(listOf(MaxAdFormat.BANNER, "home", mapOf("k" to "v"), "cd"), max.run { listOf(adFormat, placement, extraParameters, customData) })
        waitFor { listOf("bidResponse", "estimatedAdRevenue", "adClicked").all { backend.events(it, "adUnitId" to "pub-banner").any() } }
        val revenue = backend.events("estimatedAdRevenue", "adUnitId" to "pub-banner").first()
        // With the default holdout app, the revenue event carries isHoldout true and the MAX
        // network platform name.
        assertEquals(listOf("BANNER", "applovin_max", "true"), listOf("originalAdFormat", "networkPlatform", "isHoldout").map { revenue[it]!!.jsonPrimitive.content })
    }

    @Test
    fun mrecFollowsRefreshSettingsReloadAndDestroyAndNoFillFails() {
        val view = GarsavanSdk.Ads.createMrecAdView("pub-mrec")
        val calls = AdCalls()
        view.setListener(calls)
        view.load()
        // These settings are made right after load, while the child is still loading, and must
        // still reach it.
        view.stopAutoRefresh()
        view.setExtraParameterForKey("k", "v")
        view.setCustomData("cd")
        waitFor { calls.size == 3 }
        val first = view.getChildAt(0) as MaxAdView
        assertEquals(MaxAdFormat.MREC, first.adFormat)
        assertFalse(first.isAutoRefreshEnabled)
        view.startAutoRefresh()
        waitFor { first.isAutoRefreshEnabled }

        // Reloading destroys the first MaxAdView and builds a second, which must carry the extra
        // parameters and custom data set earlier.
        view.load()
        waitFor { calls.size == 6 }
        val second = view.getChildAt(0) as MaxAdView
        assertTrue(first.isDestroyed && second !== first && view.childCount == 1)
        assertEquals(listOf(mapOf("k" to "v"), "cd"), listOf(second.extraParameters, second.customData))
        // destroy removes the child asynchronously, hence the wait on childCount.
        view.destroy()
        waitFor { view.childCount == 0 }
        assertTrue(second.isDestroyed)

        // Adding the unit to AppLovinSdk.noFillAdUnitIds makes its load fail, which the view
        // reports as loadFailed and the backend as an unsuccessful bid response.
        AppLovinSdk.noFillAdUnitIds += "empty-banner"
        val empty = GarsavanSdk.Ads.createBannerAdView("empty-banner")
        empty.setListener(calls)
        empty.load()
        waitFor { "loadFailed:empty-banner" in calls }
        waitFor { backend.events("bidResponse", "adUnitId" to "empty-banner", "isSuccess" to false).any() }
    }

    companion object {
        private lateinit var backend: TestBackend

        @JvmStatic @BeforeClass
        fun start() { backend = TestBackend() }

        @JvmStatic @AfterClass
        fun stop() = backend.close()
    }
}
