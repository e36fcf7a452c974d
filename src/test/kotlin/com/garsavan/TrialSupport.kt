package com.garsavan

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.RuntimeEnvironment

/** Initializes the SDK for a trial-app user (everyone TRIAL) over [type]; a later call answers at once. */
fun initTrial(backend: TestBackend, type: GarsavanMediationInfo.GarsavanMediationType) {
    System.setProperty("garsavan.endpoint", backend.url)
    var response: GarsavanInitResponse? = null
    val config = GarsavanInitConfig("trial-key", "trial-app", "user-1")
    GarsavanSdk.initialize(RuntimeEnvironment.getApplication(), config, GarsavanMediationInfo(type, "key")) { response = it }
    waitFor { response != null }
}

/** The bidResponse events the backend got for [adUnitId]. */
fun TestBackend.bids(adUnitId: String): List<JsonObject> = events().filter {
    it["type"]!!.jsonPrimitive.content == "bidResponse" && it["adUnitId"]!!.jsonPrimitive.content == adUnitId
}

/** Records load and show callbacks as "callback:adUnitId", with their ads. */
class AdRecorder : GarsavanAdsLoadCallback, GarsavanAdsShowCallback {
    val calls = mutableListOf<String>()
    val ads = mutableListOf<GarsavanAd>()

    private fun add(name: String, ad: GarsavanAd) {
        calls += "$name:${ad.adUnitId}"
        ads += ad
    }

    override fun onAdLoadSuccess(ad: GarsavanAd) = add("loaded", ad)
    override fun onAdLoadFailed(error: GarsavanAdError) { calls += "loadFailed:${error.message}" }
    override fun onAdShowSuccess(ad: GarsavanAd) = add("shown", ad)
    override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) { calls += "showFailed:${error.message}" }
    override fun onAdClicked(ad: GarsavanAd) = add("clicked", ad)
    override fun onAdHidden(ad: GarsavanAd) = add("hidden", ad)
    override fun onAdRevenuePaid(ad: GarsavanAd) = add("revenue", ad)
    override fun onAdRewarded(ad: GarsavanAd) = add("rewarded", ad)
}
