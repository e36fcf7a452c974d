package com.garsavan

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaxAdViewTest {
    @Before
    fun init() = initHoldoutAds(backend, GarsavanMediationType.MAX)

    @Test
    fun bannerLoadsThroughMaxViewAndEventsReachBackend() {
        val view = GarsavanSdk.Ads.createBannerAdView("pub-banner")
        val calls = ViewCalls()
        view.setListener(calls)
        view.setPlacement("home")
        view.setExtraParameterForKey("k", "v")
        view.setCustomData("cd")
        view.load()
        waitFor { calls.size == 3 }

        assertEquals(listOf("loaded:pub-banner", "revenue:pub-banner", "clicked:pub-banner"), calls)
        assertEquals(listOf("home", "BANNER"), calls.ad!!.run { listOf(placementTag, adFormat) })
        val max = view.getChildAt(0) as MaxAdView
        assertEquals(listOf(MaxAdFormat.BANNER, "home", mapOf("k" to "v"), "cd"), max.run { listOf(adFormat, placement, extraParameters, customData) })
        waitFor { backend.eventTypesOf("pub-banner").containsAll(listOf("bidResponse", "estimatedAdRevenue", "adClicked")) }
        val revenue = backend.eventsOf("pub-banner").first { it.str("type") == "estimatedAdRevenue" }
        assertEquals(listOf("BANNER", "applovin_max", "true"), listOf("originalAdFormat", "networkPlatform", "isHoldout").map(revenue::str))
    }

    @Test
    fun mrecFollowsRefreshSettingsReloadAndDestroyAndNoFillFails() {
        val view = GarsavanSdk.Ads.createMrecAdView("pub-mrec")
        val calls = ViewCalls()
        view.setListener(calls)
        view.load()
        view.stopAutoRefresh()
        view.setExtraParameterForKey("k", "v")
        view.setCustomData("cd")
        waitFor { calls.size == 3 }
        val first = view.getChildAt(0) as MaxAdView
        assertEquals(MaxAdFormat.MREC, first.adFormat)
        assertFalse(first.isAutoRefreshEnabled)
        view.startAutoRefresh()
        waitFor { first.isAutoRefreshEnabled }

        view.load()
        waitFor { calls.size == 6 }
        val second = view.getChildAt(0) as MaxAdView
        assertTrue(first.isDestroyed && second !== first && view.childCount == 1)
        assertEquals(listOf(mapOf("k" to "v"), "cd"), listOf(second.extraParameters, second.customData))
        view.destroy()
        waitFor { view.childCount == 0 }
        assertTrue(second.isDestroyed)

        AppLovinSdk.noFillAdUnitIds += "empty-banner"
        val empty = GarsavanSdk.Ads.createBannerAdView("empty-banner")
        empty.setListener(calls)
        empty.load()
        waitFor { "failed:empty-banner" in calls }
        waitFor { backend.eventsOf("empty-banner").any { it.str("isSuccess") == "false" } }
    }

    companion object {
        private lateinit var backend: TestBackend

        @JvmStatic @BeforeClass
        fun start() { backend = TestBackend() }

        @JvmStatic @AfterClass
        fun stop() = backend.close()
    }
}

// Shared with LevelPlayAdViewTest.

/** Initializes ads for the HOLDOUT app with [type] against [backend]. */
fun initHoldoutAds(backend: TestBackend, type: GarsavanMediationType) {
    System.setProperty("garsavan.endpoint", backend.url)
    var done = false
    val config = GarsavanInitConfig("holdout-key", "holdout-app", "user-1")
    GarsavanSdk.initialize(RuntimeEnvironment.getApplication(), config, GarsavanMediationInfo(type, "key")) { done = true }
    waitFor { done }
}

fun TestBackend.eventsOf(adUnitId: String) = events().filter { it.str("adUnitId") == adUnitId }

fun TestBackend.eventTypesOf(adUnitId: String) = eventsOf(adUnitId).map { it.str("type") }

fun kotlinx.serialization.json.JsonObject.str(key: String) = get(key)?.jsonPrimitive?.content

/** Records the view callbacks as "loaded:unit", "revenue:unit", "clicked:unit", "failed:unit"; [ad] is the last loaded. */
class ViewCalls : GarsavanAdsAdViewCallback, ArrayList<String>() {
    var ad: GarsavanAd? = null

    override fun onAdLoadSuccess(ad: GarsavanAd) { this.ad = ad; add("loaded:${ad.adUnitId}") }

    override fun onAdLoadFailed(error: GarsavanAdError) { add("failed:${error.adUnitId}") }

    override fun onAdClicked(ad: GarsavanAd) { add("clicked:${ad.adUnitId}") }

    override fun onAdRevenuePaid(ad: GarsavanAd) { add("revenue:${ad.adUnitId}") }
}
