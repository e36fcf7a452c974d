/*
 * Checks trial-group ads over LevelPlay. A publisher unit loads through high-floor units and shows
 * the highest floor that fills, and the ad's revenue reflects that unit's bid floor. Each test
 * starts its own backend and activity, and @After closes the backend.
 */
package com.garsavan

import android.app.Activity
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.unity3d.mediation.LevelPlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelPlayTrialAdsTest {
    private val backend = TestBackend()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = backend.close()

    @Test
    fun trialAdsShowTheHighestFloorThatFillsWithItsBidFloor() {
        // This is set before init so that rewarded-high-5 never fills and the rewarded load falls
        // through to rewarded-high-3.
        LevelPlay.noFillAdUnitIds += "rewarded-high-5"
        initSdk(backend.url, GarsavanMediationType.LevelPlay, "trial")
        val ads = GarsavanSdk.Ads
        val inter = AdCalls()
        val rewarded = AdCalls()
        ads.loadInterstitial("pub-inter", inter)
        ads.loadRewarded("pub-rewarded", rewarded)
        waitFor {
            inter.isNotEmpty() && rewarded.isNotEmpty() &&
                listOf("inter-high-5", "rewarded-high-3").all { backend.events("bidResponse", "adUnitId" to it).any() }
        }
        // Which unit answers first is not fixed, so the first load callback may come from the
        // fallback or the high unit; the show below still uses inter-high-5.
        assertTrue(inter.single() in listOf("loaded:inter-fallback", "loaded:inter-high-5"))
        assertTrue(ads.isInterstitialReady("pub-inter") && ads.isRewardedReady("pub-rewarded"))

        ads.showInterstitial(activity, "pub-inter", null, null, inter)
        ads.showRewarded(activity, "pub-rewarded", null, null, rewarded)
        // The counts include the earlier load callback: 1 + 4 show callbacks for the interstitial,
        // 1 + 5 for the rewarded ad.
        waitFor { inter.size == 5 && rewarded.size == 6 }
        assertEquals(listOf("shown", "revenue", "clicked", "hidden").map { "$it:inter-high-5" }, inter.drop(1))
        // LevelPlay gets the bid floor 5.0 in its ad config: revenue = floor / 1000.
        assertEquals(0.005, inter.ads[1].revenue!!, 1e-9)
        // With rewarded-high-5 unfilled, rewarded-high-3 loads at its override floor 3.5.
        assertEquals(listOf("shown", "revenue", "clicked", "rewarded", "hidden").map { "$it:rewarded-high-3" }, rewarded.drop(1))
        assertEquals(0.0035, rewarded.ads[1].revenue!!, 1e-9)
    }
}
