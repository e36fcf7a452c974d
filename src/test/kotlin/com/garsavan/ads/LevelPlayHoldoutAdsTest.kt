/*
 * Exercises holdout interstitial and rewarded ads over LevelPlay against one backend shared by the
 * class. Tests run in name order so that the a_ test meets an SDK not yet initialized in this JVM.
 * The later test initializes again, then loads, shows and fails a no-fill unit while checking
 * callback order and backend events.
 */
package com.garsavan.ads

import android.app.Activity
import com.garsavan.AdCalls
import com.garsavan.GarsavanSdk
import com.garsavan.TestBackend
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.initSdk
import com.garsavan.showAndWait
import com.garsavan.waitFor
import com.unity3d.mediation.LevelPlay
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LevelPlayHoldoutAdsTest {
    companion object {
        val backend = TestBackend()

        @AfterClass
        @JvmStatic
        fun stop() = backend.close()
    }

    /**
     * This is a getter, so each use reads GarsavanSdk.Ads at call time rather than once when the
     * test object is built.
     */
    private val ads get() = GarsavanSdk.Ads

    // Runs first (name order): the SDK of this JVM is not yet initialized.
    @Test
    fun a_loadAndShowBeforeMediationInitFail() {
        val load = AdCalls()
        val show = AdCalls()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The block runs after initialize has been called but while the mediation init still
        // waits, so both the load and the show meet an uninitialized mediation SDK.
        initSdk(backend.url, GarsavanMediationType.LevelPlay) {
            ads.loadRewarded("pub-rewarded", load)
            ads.showInterstitial(activity, "pub-inter", null, null, show)
        }
        // Both calls fail through their callbacks, and each error carries the unit id it was
        // called with.
        assertEquals(GarsavanAdError("Mediation SDK is not initialized", "pub-rewarded"), load.error)
        assertEquals(GarsavanAdError("Mediation SDK is not initialized", "pub-inter"), show.error)
        val message = "errorMessage" to "Mediation SDK is not initialized"
        waitFor {
            // The failed load is logged as sequentialCallDueToInitializationError with the REWARD
            // format, and the failed show as adShowFailed.
            backend.events("sequentialCallDueToInitializationError", message, "adFormatType" to "REWARD").any() &&
                backend.events("adShowFailed", message).any()
        }
    }

    @Test
    fun interstitialAndRewardedLoadAndShow() {
        initSdk(backend.url, GarsavanMediationType.LevelPlay)
        val inter = AdCalls()
        ads.loadInterstitial("pub-inter", inter)
        waitFor { inter.ads.any() }
        // With no bid floor set on this unit, the loaded ad reports revenue 0.0.
        assertEquals(listOf("pub-inter", "stand-in", 0.0), inter.ads[0].run { listOf(adUnitId, networkName, revenue) })
        assertTrue(ads.isInterstitialReady("pub-inter"))
        val interShown = showAndWait { a, c -> ads.showInterstitial(a, "pub-inter", null, null, c) }
        assertEquals(listOf("shown", "revenue", "clicked", "hidden"), interShown)
        // A shown interstitial is consumed, so the unit is not ready again until it reloads.
        assertFalse(ads.isInterstitialReady("pub-inter"))

        val rewarded = AdCalls()
        ads.loadRewarded("pub-rewarded", rewarded)
        waitFor { rewarded.ads.any() }
        val rewardedShown = showAndWait { a, c -> ads.showRewarded(a, "pub-rewarded", null, null, c) }
        assertEquals(listOf("shown", "revenue", "clicked", "rewarded", "hidden"), rewardedShown)

        LevelPlay.noFillAdUnitIds += "empty-rewarded"
        val noFill = AdCalls()
        ads.loadRewarded("empty-rewarded", noFill)
        waitFor { noFill.isNotEmpty() }
        assertEquals(listOf("loadFailed:empty-rewarded"), noFill)
        waitFor {
            backend.events("bidResponse", "adUnitId" to "pub-inter", "isSuccess" to true).any() &&
                backend.events("bidResponse", "adUnitId" to "empty-rewarded", "isSuccess" to false).any() &&
                listOf("adClicked", "adHidden", "estimatedAdRevenue").all { backend.events(it, "adUnitId" to "pub-rewarded").any() }
        }
    }
}
