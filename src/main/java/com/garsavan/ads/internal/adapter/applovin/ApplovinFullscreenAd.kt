/*
 * Turns MAX's callback-based interstitial and rewarded ads into a suspending load and a flow of
 * show events. loadAd records the ids, then suspends until onAdLoaded or onAdLoadFailed resumes
 * every waiting caller with the same result. showAd creates a fresh replaying flow, which the
 * display, click, revenue, reward, hide and failure callbacks feed. Ad details are copied from the
 * MAX ad on load and on display. They are kept in volatile properties because callers and MAX
 * callbacks may run on different threads.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The logic shared by MAX interstitial and rewarded ads. Subclasses own the MAX ad, register this
 * object as its listener and revenue listener, and call [applyCreationParameters] once it exists.
 */
internal abstract class ApplovinFullscreenAd(
    final override val adUnitId: String,
    adFormatType: GarsavanAdFormatType,
    configBidFloor: Double?,
    private val overrideBidFloorKey: String?,
    initialBidFloor: Double,
    isFallbackAd: Boolean,
) : FullscreenAd, MaxRewardedAdListener, MaxAdRevenueListener {
    final override val adFormat: String = adFormatType.name
    final override val isFallback: Boolean = isFallbackAd

    /**
     * These volatile fields are written by MAX callbacks, loadAd and updateBidFloor, and read by
     * other code without a lock.
     */
    @Volatile
    final override var bidFloor: Double = initialBidFloor

    /**
     * Starts as the floor from config; updateBidFloor replaces it and, when a key is set, also
     * forwards it to MAX as an extra parameter.
     */
    @Volatile
    final override var overrideBidFloor: Double? = configBidFloor
        private set

    @Volatile
    final override var requestId: String = ""
        private set

    @Volatile
    final override var adLoadId: String = ""
        private set

    @Volatile
    final override var revenue: Double? = null
        private set

    @Volatile
    final override var networkName: String? = null
        private set

    @Volatile
    final override var placementTag: String? = null
        private set

    @Volatile
    final override var creativeId: String? = null
        private set

    @Volatile
    final override var latency: Long? = null
        private set

    @Volatile
    final override var loadErrorMsg: String? = null
        private set

    @Volatile
    final override var showErrorMsg: String? = null
        private set

    // Loads that wait for the MAX ad's answer; a load while one is running waits for the same one.
    private val loadContinuations = mutableListOf<CancellableContinuation<Boolean>>()

    // The events of the latest show; a new flow per show.
    @Volatile
    private var showEvents: MutableSharedFlow<ShowEvent>? = null

    /**
     * loadMaxAd runs once for each group of overlapping loads; showMaxAd runs only after the new
     * event flow is in place.
     */
    protected abstract fun loadMaxAd()
    protected abstract fun showMaxAd(activity: Activity, placementId: String?, customData: String?)

    /**
     * Each disabled feature becomes a MAX extra parameter. Back-to-back is disabled by naming this
     * ad's own unit id; for unit "abc", disable_b2b_ad_unit_ids becomes "abc".
     */
    protected fun applyCreationParameters(isAutoRetryDisabled: Boolean, isBackToBackDisabled: Boolean) {
        if (isAutoRetryDisabled) setExtraParameter("disable_auto_retries", "true")
        if (isBackToBackDisabled) setExtraParameter("disable_b2b_ad_unit_ids", adUnitId)
    }

    final override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
        // A null override is sent as a null value for the key; with no key, the new floors are
        // only stored.
        overrideBidFloorKey?.let { setExtraParameter(it, overrideBidFloor?.toString()) }
    }

    final override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // The ids and the cleared error are set before suspending, so they are in place when the
        // MAX callback arrives and fills in the rest.
        this.adLoadId = adLoadId
        this.requestId = requestId
        loadErrorMsg = null
        return suspendCancellableCoroutine { continuation ->
            val isFirst = synchronized(loadContinuations) { loadContinuations.add(continuation) && loadContinuations.size == 1 }
            // Only the caller that made the list non-empty starts the MAX load. For example, two
            // overlapping calls add two continuations, one loadMaxAd runs, and finishLoad resumes
            // both with the same result.
            if (isFirst) loadMaxAd()
        }
    }

    final override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // The replay buffer holds every event of one show, for a collector that subscribes later.
        val events = MutableSharedFlow<ShowEvent>(replay = SHOW_EVENT_CAPACITY)
        // From here on, every show callback emits into this flow rather than the previous show's.
        showEvents = events
        showErrorMsg = null
        showMaxAd(activity, placementId, customData)
        return events
    }

    private fun finishLoad(isSuccess: Boolean) {
        // The list is copied and cleared under the lock, then resumed outside it, so a load
        // started by a resumed caller finds an empty list and triggers a new MAX load.
        val waiting = synchronized(loadContinuations) { loadContinuations.toList().also { loadContinuations.clear() } }
        waiting.forEach { it.resume(isSuccess) }
    }

    private fun emit(event: ShowEvent) {
        // tryEmit does not suspend, so a MAX callback is never blocked; before the first show
        // there is no flow and the event is dropped.
        showEvents?.tryEmit(event)
    }

    /**
     * Copied on load and again on display, so revenue and network describe the ad that was
     * actually displayed.
     */
    private fun update(ad: MaxAd) {
        revenue = ad.revenue
        networkName = ad.networkName
        placementTag = ad.placement
        creativeId = ad.creativeId
        latency = ad.requestLatencyMillis
    }

    override fun onAdLoaded(ad: MaxAd) {
        update(ad)
        finishLoad(true)
    }

    /**
     * Only the message is kept for callers; the error code goes to the debug log alone.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loadErrorMsg = error.message
        GarsavanLogger.debug(TAG, "Load failed for $adUnitId: ${error.code} ${error.message}")
        finishLoad(false)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        update(ad)
        emit(ShowEvent.Success(this))
    }

    /**
     * Revenue, click, reward and hide forward only this object; values such as revenue come from
     * the last load or display update, not from the ad passed here.
     */
    override fun onAdRevenuePaid(ad: MaxAd) = emit(ShowEvent.Revenue(this))

    override fun onAdClicked(ad: MaxAd) = emit(ShowEvent.Clicked(this))

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = emit(ShowEvent.Reward(this))

    override fun onAdHidden(ad: MaxAd) = emit(ShowEvent.Hidden(this))

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // The error text is both stored and carried in the Failed event, so a caller can read it
        // either way.
        showErrorMsg = error.message
        GarsavanLogger.debug(TAG, "Show failed for $adUnitId: ${error.code} ${error.message}")
        emit(ShowEvent.Failed(this, error.message))
    }

    companion object {
        private const val TAG = "ApplovinFullscreenAd"
        private const val SHOW_EVENT_CAPACITY = 8
    }
}
