package com.garsavan

import android.app.Activity
import android.os.Looper
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.storage.LocalStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend stand-in (stubs/backend/server.py) on 127.0.0.1, with its own events log. */
class TestBackend : AutoCloseable {
    val eventsLog: File = File.createTempFile("events", ".jsonl")
    private val process = ProcessBuilder(
        "python3", "stubs/backend/server.py", "--host", "127.0.0.1", "--port", "0", "--events-log", eventsLog.path,
    ).redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()

    fun events(): List<JsonObject> = eventsLog.readLines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }

    /** The events of [type] with these field values. */
    fun events(type: String, vararg fields: Pair<String, Any>) = events().filter { e ->
        (fields.toList() + ("type" to type)).all { (key, value) -> e[key]?.jsonPrimitive?.content == "$value" }
    }

    override fun close() {
        process.destroy()
    }
}

/** Runs the main looper until [condition] holds, or fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
        Thread.sleep(20)
    }
}

/** The events that wait in [storage]'s queue, quotes unescaped. */
internal fun queuedEvents(storage: LocalStorage) = runBlocking { storage.getString("events_queue") }.orEmpty().replace("\\\"", "\"")

/** Initializes the SDK for "[app]-app" over [type] at [endpoint]; [before] runs while the mediation init still waits. */
fun initSdk(
    endpoint: String, type: GarsavanMediationType = GarsavanMediationType.MAX, app: String = "holdout", before: () -> Unit = {},
): GarsavanInitResponse {
    System.setProperty("garsavan.endpoint", endpoint)
    var response: GarsavanInitResponse? = null
    val config = GarsavanInitConfig("$app-key", "$app-app", "user-1")
    GarsavanSdk.initialize(RuntimeEnvironment.getApplication(), config, GarsavanMediationInfo(type, "key")) { response = it }
    before()
    waitFor { response != null }
    return response!!
}

/** Records load, show and view callbacks as "loaded:unit", "loadFailed:unit", ...; [ads] their ads, [error] the last error. */
class AdCalls : GarsavanAdsLoadCallback, GarsavanAdsShowCallback, GarsavanAdsAdViewCallback, ArrayList<String>() {
    val ads = mutableListOf<GarsavanAd>()
    var error: GarsavanAdError? = null
    val names get() = map { it.substringBefore(':') }

    private fun record(name: String, ad: GarsavanAd) {
        add("$name:${ad.adUnitId}")
        ads += ad
    }

    private fun failed(name: String, error: GarsavanAdError) {
        add("$name:${error.adUnitId}")
        this.error = error
    }

    override fun onAdLoadSuccess(ad: GarsavanAd) = record("loaded", ad)
    override fun onAdLoadFailed(error: GarsavanAdError) = failed("loadFailed", error)
    override fun onAdShowSuccess(ad: GarsavanAd) = record("shown", ad)
    override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) = failed("showFailed", error)
    override fun onAdClicked(ad: GarsavanAd) = record("clicked", ad)
    override fun onAdHidden(ad: GarsavanAd) = record("hidden", ad)
    override fun onAdRevenuePaid(ad: GarsavanAd) = record("revenue", ad)
    override fun onAdRewarded(ad: GarsavanAd) = record("rewarded", ad)
}

/** Shows through [show] on a new activity; the callback names in order, until hidden or show failed. */
fun showAndWait(show: (Activity, AdCalls) -> Unit): List<String> {
    val calls = AdCalls()
    show(Robolectric.buildActivity(Activity::class.java).setup().get(), calls)
    waitFor { calls.names.lastOrNull() in listOf("hidden", "showFailed") }
    return calls.names
}
