/*
 * Runs the SDK end to end inside one Robolectric test. It builds an Activity and initializes with
 * MAX mediation info; from the init callback it logs an event, loads an interstitial and loads a
 * banner. The test thread then keeps draining the main looper until the interstitial's onAdHidden
 * sets [done]. Callbacks queued on the paused main looper run only during those idle passes, so
 * that loop is what moves the flow forward.
 */
package com.garsavan.example

import android.app.Activity
import android.os.Looper
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part, run under Robolectric (`mvn -Pexample test`, with the backend stand-in
 * listening at -Dgarsavan.endpoint): initialize with mediation info, log an analytics event, load
 * and show an interstitial, load a banner, and print each callback.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * The only exit condition of the loop in run; it is written from the show callback while the
     * loop's idle pass runs it.
     */
    private var done = false

    @Test
    fun run() {
        // setup() takes the Activity through create, start and resume, so both setContentView and
        // a fullscreen show get a live Activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = GarsavanInitConfig(apiKey = "trial-key", appId = "trial-app", internalUserId = "example-user")
        val mediationInfo = GarsavanMediationInfo(GarsavanMediationType.MAX, key = "example-max-key")
        // The lambda runs once initialization has finished, so every ad call below starts only
        // after the SDK has a result.
        GarsavanSdk.initialize(activity, config, mediationInfo) { response ->
            println("onInit: $response")
            GarsavanSdk.Analytics.logEvent("example_started", mapOf("screen" to "main"))
            loadAndShowInterstitial(activity)
            loadBanner(activity)
        }
        // Robolectric keeps the main looper paused: idle() runs whatever is queued on it, and the
        // short sleep gives background work time before the next pass.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun loadAndShowInterstitial(activity: Activity) {
        GarsavanSdk.Ads.loadInterstitial("pub-inter", object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(ad: GarsavanAd) {
                println("interstitial onAdLoadSuccess: $ad")
                // The ad is shown by the same unit id it was loaded with, right from the load
                // callback, with no custom data.
                GarsavanSdk.Ads.showInterstitial(activity, "pub-inter", "example_placement", null, showCallback)
            }

            override fun onAdLoadFailed(error: GarsavanAdError) = println("interstitial onAdLoadFailed: $error")
        })
    }

    /**
     * Shared by every interstitial show; only onAdHidden ends the test.
     */
    private val showCallback = object : GarsavanAdsShowCallback {
        override fun onAdShowSuccess(ad: GarsavanAd) = println("interstitial onAdShowSuccess: ${ad.adUnitId}")
        override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) = println("interstitial onAdShowFailed: $error")
        override fun onAdClicked(ad: GarsavanAd) = println("interstitial onAdClicked: ${ad.adUnitId}")
        override fun onAdRevenuePaid(ad: GarsavanAd) = println("interstitial onAdRevenuePaid: ${ad.revenue}")
        override fun onAdRewarded(ad: GarsavanAd) = println("interstitial onAdRewarded: ${ad.adUnitId}")
        override fun onAdHidden(ad: GarsavanAd) {
            println("interstitial onAdHidden: ${ad.adUnitId}")
            done = true
        }
    }

    private fun loadBanner(activity: Activity) {
        val banner = GarsavanSdk.Ads.createBannerAdView("pub-banner")
        // The banner becomes the Activity's whole content view before it loads, and the MAX view
        // created on load is added inside it.
        activity.setContentView(banner)
        banner.setListener(object : GarsavanAdsAdViewCallback {
            override fun onAdLoadSuccess(ad: GarsavanAd) = println("banner onAdLoadSuccess: $ad")
            override fun onAdLoadFailed(error: GarsavanAdError) = println("banner onAdLoadFailed: $error")
            override fun onAdClicked(ad: GarsavanAd) = println("banner onAdClicked: ${ad.adUnitId}")
            override fun onAdRevenuePaid(ad: GarsavanAd) = println("banner onAdRevenuePaid: ${ad.revenue}")
        })
        banner.load()
    }
}
