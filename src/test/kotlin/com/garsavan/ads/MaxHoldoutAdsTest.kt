/*
 * Exercises holdout interstitial and rewarded ads over AppLovin MAX against a backend shared by
 * the class. Tests run in name order so that the a_ test meets an uninitialized SDK. Later tests
 * call initSdk again, load through GarsavanSdk.Ads, show on a fresh activity via showAndWait, and
 * check callbacks, readiness and backend events. The last test reads, through reflection, the MAX
 * ad held by the fullscreen adapter to check which extra parameters reach it.
 */
package com.garsavan.ads

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.garsavan.AdCalls
import com.garsavan.GarsavanSdk
import com.garsavan.TestBackend
import com.garsavan.ads.internal.adapter.AdInstanceManager
import com.garsavan.initSdk
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.showAndWait
import com.garsavan.waitFor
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
class MaxHoldoutAdsTest {
    companion object {
        val backend = TestBackend()

        @AfterClass
        @JvmStatic
        fun stop() = backend.close()
    }

    private val ads get() = GarsavanSdk.Ads

    // Runs first (name order): the SDK of this JVM is not yet initialized.
    @Test
    fun a_loadAndShowBeforeMediationInitFail() {
        val load = AdCalls()
        val show = AdCalls()
        // Built first: building an activity runs the main looper, where the mediation init waits.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The block runs while the mediation init still waits, so both the load and the show fail
        // with the not-initialized error.
        initSdk(backend.url) {
            ads.loadInterstitial("pub-inter", load)
            ads.showRewarded(activity, "pub-rewarded", null, null, show)
        }
        assertEquals(GarsavanAdError("Mediation SDK is not initialized", "pub-inter"), load.error)
        assertEquals(GarsavanAdError("Mediation SDK is not initialized", "pub-rewarded"), show.error)
        val message = "errorMessage" to "Mediation SDK is not initialized"
        waitFor {
            // The failed interstitial load is logged with format INTER, and the rewarded show
            // failure as adShowFailed.
            backend.events("sequentialCallDueToInitializationError", message, "adFormatType" to "INTER").any() &&
                backend.events("adShowFailed", message).any()
        }
    }

    @Test
    fun interstitialLoadsShowsAndReportsEvents() {
        initSdk(backend.url)
        val load = AdCalls()
        val again = AdCalls()
        // The bid floor 2.5, set as an extra parameter, drives the loaded ad's revenue: 2.5 / 1000
        // = 0.0025, as asserted below and in the bidPrice of the bid response.
        ads.setInterstitialExtraParameter("pub-inter", AppLovinSdk.BID_FLOOR_KEY, "2.5")
        ads.loadInterstitial("pub-inter", load)
        ads.loadInterstitial("pub-inter", again) // while the first still loads: both answer
        waitFor { load.ads.any() && again.ads.any() }
        assertEquals(listOf("pub-inter", "StandInNetwork", 0.0025), load.ads[0].run { listOf(adUnitId, networkName, revenue) })
        assertTrue(ads.isInterstitialReady("pub-inter"))

        val shown = showAndWait { a, c -> ads.showInterstitial(a, "pub-inter", "level-end", null, c) }
        assertEquals(listOf("shown", "revenue", "clicked", "hidden"), shown)
        // Showing consumes the ad, so readiness drops and the next show, with nothing loaded,
        // reports only showFailed.
        assertFalse(ads.isInterstitialReady("pub-inter"))
        assertEquals(listOf("showFailed"), showAndWait { a, c -> ads.showInterstitial(a, "pub-inter", null, null, c) })

        AppLovinSdk.noFillAdUnitIds += "empty-inter"
        val noFill = AdCalls()
        ads.loadInterstitial("empty-inter", noFill)
        waitFor { noFill.isNotEmpty() }
        assertEquals(listOf("loadFailed:empty-inter"), noFill)
        // The second, failed show above must appear as adShowFailed with format INTER.
        waitFor {
            backend.events("bidResponse", "adUnitId" to "pub-inter", "isSuccess" to true, "bidPrice" to 0.0025).any() &&
                backend.events("bidResponse", "adUnitId" to "empty-inter", "isSuccess" to false).any() &&
                listOf("adClicked", "adHidden", "estimatedAdRevenue").all { backend.events(it, "adUnitId" to "pub-inter").any() } &&
                backend.events("adShowFailed", "adFormat" to "INTER").any()
        }
    }

    @Test
    fun rewardedIsRewardedBeforeHidden() {
        initSdk(backend.url)
        val load = AdCalls()
        ads.loadRewarded("pub-rewarded", load)
        waitFor { load.ads.any() }
        assertTrue(ads.isRewardedReady("pub-rewarded"))
        val shown = showAndWait { a, c -> ads.showRewarded(a, "pub-rewarded", null, null, c) }
        assertEquals(listOf("shown", "revenue", "clicked", "rewarded", "hidden"), shown)
        assertFalse(ads.isRewardedReady("pub-rewarded"))
    }

    @Test
    fun extraParametersAndDisabledFeaturesReachMaxAds() {
        initSdk(backend.url)
        // Parameters are set on a registered unit and on an unregistered one, to compare what each
        // MAX ad receives.
        ads.setInterstitialExtraParameter("pub-inter", "k", "v")
        ads.setInterstitialLocalExtraParameter("pub-inter", "lk", 7)
        ads.setRewardedAdExtraParameter("own-rewarded", "k", "v")
        ads.setRewardedAdLocalExtraParameter("own-rewarded", "lk", 7)

        // ApplovinInterstitialAd keeps its MAX ad private: read through reflection.
        val manager = DependencyContainer.fullscreenAdapter.field<AdInstanceManager>("adInstanceManager")
        val inter = manager.getInterstitialInstances()["pub-inter"]!!.field<MaxInterstitialAd>("maxAd")
        // For a registered unit, the SDK adds disable_auto_retries and disable_b2b_ad_unit_ids
        // next to the app's k=v. The bid floor key is removed before comparing, so its presence or
        // value does not matter.
        val disabled = mapOf("disable_auto_retries" to "true", "disable_b2b_ad_unit_ids" to "pub-inter", "k" to "v")
        assertEquals(disabled, inter.extraParameters - AppLovinSdk.BID_FLOOR_KEY)
        // Local extra parameters pass through unchanged, with no SDK entries added.
        assertEquals(mapOf("lk" to 7), inter.localExtraParameters)
        // Not a registered unit: only the app's own parameters.
        assertEquals(mapOf("k" to "v"), MaxRewardedAd.getInstance("own-rewarded").extraParameters)
        assertEquals(mapOf("lk" to 7), MaxRewardedAd.getInstance("own-rewarded").localExtraParameters)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
