package com.garsavan

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// SystemTimeProvider's package is instrumented so that its clock is Robolectric's, which the refresh test moves on.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.garsavan.internal.service"])
class MaxTrialAdsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    companion object {
        private val backend = TestBackend()

        @JvmStatic
        @AfterClass
        fun stop() = backend.close()
    }

    @Before
    fun init() { initSdk(backend.url, app = "trial") }

    @Test
    fun interstitialShowsHighestFloorThatFillsAndLoadsAgainAfterShow() {
        AppLovinSdk.noFillAdUnitIds += "inter-high-5"
        val ads = GarsavanSdk.Ads
        val first = AdCalls()
        val dropped = AdCalls()
        ads.loadInterstitial("pub-inter", first)
        ads.loadInterstitial("pub-inter", dropped)
        waitFor { first.isNotEmpty() && backend.events("bidResponse", "adUnitId" to "inter-high-3").any() }
        // Either loop may answer first; once both loaded, the high-CPM ad is the one shown.
        assertTrue(first.single() in listOf("loaded:inter-fallback", "loaded:inter-high-3"))
        assertTrue(ads.isInterstitialReady("pub-inter"))

        val shown = AdCalls()
        ads.showInterstitial(activity, "pub-inter", "level_end", null, shown)
        waitFor { shown.size == 4 }
        assertEquals(listOf("shown", "revenue", "clicked", "hidden").map { "$it:inter-high-3" }, shown)
        // The override floor 3.5 reached MAX through its bid floor key: revenue = floor / 1000.
        assertEquals(0.0035, shown.ads[0].revenue!!, 1e-9)

        // notifyShown restarted the high-CPM loop, and the next load answers with its new ad.
        waitFor { backend.events("bidResponse", "adUnitId" to "inter-high-3").size == 2 }
        val next = AdCalls()
        ads.loadInterstitial("pub-inter", next)
        waitFor { next.isNotEmpty() }
        assertEquals(listOf("loaded:inter-high-3"), next)
        assertEquals(emptyList<String>(), dropped)
    }

    @Test
    fun rewardedFallsBackWhenNoHighCpmUnitFillsAndShowRefreshesStrategyAfterCooldown() {
        AppLovinSdk.noFillAdUnitIds += listOf("rewarded-high-5", "rewarded-high-3", "rewarded-cooldown-1.5")
        val ads = GarsavanSdk.Ads
        val recorder = AdCalls()
        ads.loadRewarded("pub-rewarded", recorder)
        waitFor { recorder.isNotEmpty() && backend.events("bidResponse", "adUnitId" to "rewarded-high-3").size >= 2 }
        assertEquals(listOf("loaded:rewarded-fallback"), recorder)
        // The fallback loads without an override floor, so MAX gets no bid floor key.
        assertEquals(0.0, recorder.ads[0].revenue!!, 0.0)
        // The second waterfall pass skipped the cooldown-group unit.
        assertEquals(1, backend.events("bidResponse", "adUnitId" to "rewarded-cooldown-1.5").size)
        assertTrue(ads.isRewardedReady("pub-rewarded"))

        val requestId = backend.events("bidResponse", "adUnitId" to "rewarded-high-5")[0]["requestId"]
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        ads.showRewarded(activity, "pub-rewarded", null, null, recorder)
        waitFor { recorder.size == 6 }
        assertEquals(listOf("shown", "revenue", "clicked", "rewarded", "hidden"), recorder.names.drop(1))
        // The show refreshed the strategy: the retrying waterfall loads under a new request id.
        waitFor { backend.events("bidResponse", "adUnitId" to "rewarded-high-5").last()["requestId"] != requestId }
    }
}
