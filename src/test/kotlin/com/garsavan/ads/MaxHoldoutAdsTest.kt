package com.garsavan.ads

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.TestBackend
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.adapter.AdInstanceManager
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.waitFor
import kotlinx.serialization.json.jsonPrimitive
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
import org.robolectric.RuntimeEnvironment

/** Records the ad callbacks in the order they come. */
class AdCalls : GarsavanAdsLoadCallback, GarsavanAdsShowCallback {
    val calls = mutableListOf<String>()
    var ad: GarsavanAd? = null
    var error: GarsavanAdError? = null

    override fun onAdLoadSuccess(ad: GarsavanAd) { this.ad = ad; calls += "loaded" }
    override fun onAdLoadFailed(error: GarsavanAdError) { this.error = error; calls += "loadFailed" }
    override fun onAdShowSuccess(ad: GarsavanAd) { calls += "shown" }
    override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) { this.error = error; calls += "showFailed" }
    override fun onAdClicked(ad: GarsavanAd) { calls += "clicked" }
    override fun onAdHidden(ad: GarsavanAd) { calls += "hidden" }
    override fun onAdRevenuePaid(ad: GarsavanAd) { calls += "revenue" }
    override fun onAdRewarded(ad: GarsavanAd) { calls += "rewarded" }
}

/** Whether the backend got an event of [type] with these field values. */
fun TestBackend.got(type: String, vararg fields: Pair<String, Any>) = events().any { e ->
    (fields.toList() + ("type" to type)).all { (key, value) -> e[key]?.jsonPrimitive?.content == value.toString() }
}

/**
 * Starts the SDK for "holdout-app" with [mediation] and waits for its callback; [beforeMediationInit] runs
 * right after initialize returns, while the mediation init still waits on the paused main looper.
 */
fun initHoldout(backend: TestBackend, mediation: GarsavanMediationInfo, beforeMediationInit: () -> Unit = {}) {
    System.setProperty("garsavan.endpoint", backend.url)
    var done = false
    val config = GarsavanInitConfig("holdout-key", "holdout-app", "user-1")
    GarsavanSdk.initialize(RuntimeEnvironment.getApplication(), config, mediation) { done = true }
    beforeMediationInit()
    waitFor { done }
}

/** Shows through [show] on a new activity; the callbacks in order, until hidden or show failed. */
fun showAndWait(show: (Activity, AdCalls) -> Unit): List<String> {
    val calls = AdCalls()
    show(Robolectric.buildActivity(Activity::class.java).setup().get(), calls)
    waitFor { calls.calls.lastOrNull() in listOf("hidden", "showFailed") }
    return calls.calls
}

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

    private val mediation = GarsavanMediationInfo(GarsavanMediationType.MAX, "max-key")

    // Runs first (name order): the SDK of this JVM is not yet initialized.
    @Test
    fun a_loadAndShowBeforeMediationInitFail() {
        val load = AdCalls()
        val show = AdCalls()
        // Built first: building an activity runs the main looper, where the mediation init waits.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initHoldout(backend, mediation) {
            ads.loadInterstitial("pub-inter", load)
            ads.showRewarded(activity, "pub-rewarded", null, null, show)
        }
        assertEquals(GarsavanAdError("Mediation SDK is not initialized", "pub-inter"), load.error)
        assertEquals(GarsavanAdError("Mediation SDK is not initialized", "pub-rewarded"), show.error)
        val message = "errorMessage" to "Mediation SDK is not initialized"
        waitFor { backend.got("sequentialCallDueToInitializationError", message, "adFormatType" to "INTER") && backend.got("adShowFailed", message) }
    }

    @Test
    fun interstitialLoadsShowsAndReportsEvents() {
        initHoldout(backend, mediation)
        val load = AdCalls()
        ads.setInterstitialExtraParameter("pub-inter", AppLovinSdk.BID_FLOOR_KEY, "2.5")
        ads.loadInterstitial("pub-inter", load)
        waitFor { load.ad != null }
        assertEquals(listOf("pub-inter", "StandInNetwork", 0.0025), load.ad!!.run { listOf(adUnitId, networkName, revenue) })
        assertTrue(ads.isInterstitialReady("pub-inter"))

        val shown = showAndWait { a, c -> ads.showInterstitial(a, "pub-inter", "level-end", null, c) }
        assertEquals(listOf("shown", "revenue", "clicked", "hidden"), shown)
        assertFalse(ads.isInterstitialReady("pub-inter"))
        assertEquals(listOf("showFailed"), showAndWait { a, c -> ads.showInterstitial(a, "pub-inter", null, null, c) })

        AppLovinSdk.noFillAdUnitIds += "empty-inter"
        val noFill = AdCalls()
        ads.loadInterstitial("empty-inter", noFill)
        waitFor { noFill.error != null }
        assertEquals("empty-inter", noFill.error!!.adUnitId)
        waitFor {
            backend.got("bidResponse", "adUnitId" to "pub-inter", "isSuccess" to true, "bidPrice" to 0.0025) &&
                backend.got("bidResponse", "adUnitId" to "empty-inter", "isSuccess" to false) &&
                listOf("adClicked", "adHidden", "estimatedAdRevenue").all { backend.got(it, "adUnitId" to "pub-inter") } &&
                backend.got("adShowFailed", "adFormat" to "INTER")
        }
    }

    @Test
    fun rewardedIsRewardedBeforeHidden() {
        initHoldout(backend, mediation)
        val load = AdCalls()
        ads.loadRewarded("pub-rewarded", load)
        waitFor { load.ad != null }
        assertTrue(ads.isRewardedReady("pub-rewarded"))
        val shown = showAndWait { a, c -> ads.showRewarded(a, "pub-rewarded", null, null, c) }
        assertEquals(listOf("shown", "revenue", "clicked", "rewarded", "hidden"), shown)
        assertFalse(ads.isRewardedReady("pub-rewarded"))
    }

    @Test
    fun extraParametersAndDisabledFeaturesReachMaxAds() {
        initHoldout(backend, mediation)
        ads.setInterstitialExtraParameter("pub-inter", "k", "v")
        ads.setInterstitialLocalExtraParameter("pub-inter", "lk", 7)
        ads.setRewardedAdExtraParameter("own-rewarded", "k", "v")
        ads.setRewardedAdLocalExtraParameter("own-rewarded", "lk", 7)

        // ApplovinInterstitialAd keeps its MAX ad private: read through reflection.
        val manager = DependencyContainer.fullscreenAdapter.field<AdInstanceManager>("adInstanceManager")
        val inter = manager.getInterstitialInstances()["pub-inter"]!!.field<MaxInterstitialAd>("maxAd")
        val disabled = mapOf("disable_auto_retries" to "true", "disable_b2b_ad_unit_ids" to "pub-inter", "k" to "v")
        assertEquals(disabled, inter.extraParameters - AppLovinSdk.BID_FLOOR_KEY)
        assertEquals(mapOf("lk" to 7), inter.localExtraParameters)
        // Not a registered unit: only the app's own parameters.
        assertEquals(mapOf("k" to "v"), MaxRewardedAd.getInstance("own-rewarded").extraParameters)
        assertEquals(mapOf("lk" to 7), MaxRewardedAd.getInstance("own-rewarded").localExtraParameters)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
