/*
 * Loads and shows one LevelPlay fullscreen ad through the create, load, isAdReady and show
 * functions each subclass supplies. Every loadAd builds a new SDK ad with a new Listener and
 * suspends until that Listener answers, and the Listener writes the load results into this
 * object's fields. showAd makes a fresh replaying flow per show, and the Listener and showFailed
 * push show events into whichever flow is current.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import android.os.SystemClock
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The logic that LevelPlayInterstitialAd and LevelPlayRewardedAd share; [A] is the LevelPlay ad
 * type, built anew by [create] on each load.
 */
internal abstract class BaseLevelPlayFullscreenAd<A : Any>(
    override val adUnitId: String,
    initialBidFloor: Double,
    configBidFloor: Double?,
    isFallbackAd: Boolean,
    private val onCountryReceived: (String) -> Unit,
    override val adFormat: String,
    private val create: (bidFloor: Double?, listener: BaseLevelPlayFullscreenAd<A>.Listener) -> A,
    private val load: (A) -> Unit,
    private val isAdReady: (A) -> Boolean,
    private val show: (A, Activity, String?) -> Unit,
) : FullscreenAd {
    override var bidFloor: Double = initialBidFloor
    final override var overrideBidFloor: Double? = configBidFloor
        private set
    override val isFallback: Boolean = isFallbackAd
    final override var requestId: String = ""
        private set
    final override var adLoadId: String = ""
        private set
    /**
     * This and the next three fields are written only by onAdLoaded, so after a failed load they
     * still hold the values of the last successful one.
     */
    final override var revenue: Double? = null
        private set
    final override var networkName: String? = null
        private set
    final override var creativeId: String? = null
        private set
    final override var latency: Long? = null
        private set
    final override var placementTag: String? = null
        private set
    final override var loadErrorMsg: String? = null
        private set
    final override var showErrorMsg: String? = null
        private set

    /**
     * Replaced on each load; volatile so isReady and showAd on other threads see the latest ad.
     */
    @Volatile
    private var levelPlayAd: A? = null
    /**
     * Null until the first showAd; each show replaces it, so callbacks from an earlier show emit
     * into the newest flow.
     */
    private var showEvents: MutableSharedFlow<ShowEvent>? = null
    private val tag = javaClass.simpleName

    override val isReady: Boolean
        get() = levelPlayAd?.let(isAdReady) == true

    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override fun setExtraParameter(key: String, value: String?) {
        GarsavanLogger.debug(tag, "setExtraParameter is not supported for LevelPlay")
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        GarsavanLogger.debug(tag, "setLocalExtraParameter is not supported for LevelPlay")
    }

    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        this.adLoadId = adLoadId
        this.requestId = requestId
        // Picks the override first and sends no floor unless it is positive: override 1.5 with
        // floor 0.8 gives 1.5, no override with floor 0.0 gives null, so create builds the config
        // without setBidFloor.
        val bidFloor = (overrideBidFloor ?: bidFloor).takeIf { it > 0 }
        // Suspends until the Listener built here resumes it with true from onAdLoaded or false
        // from onAdLoadFailed.
        return suspendCancellableCoroutine { continuation ->
            val ad = create(bidFloor, Listener(continuation, SystemClock.elapsedRealtime()))
            levelPlayAd = ad
            load(ad)
        }
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        placementTag = placementId
        // Collectors subscribe later on another thread, so the replay keeps every event of the show.
        val events = MutableSharedFlow<ShowEvent>(replay = SHOW_EVENTS_REPLAY)
        showEvents = events
        // With no ad, the Failed event goes into the new flow and is replayed to collectors that
        // subscribe after return.
        levelPlayAd?.let { show(it, activity, placementId) } ?: showFailed("Ad is not loaded")
        return events
    }

    /**
     * Only drops the reference; isReady then turns false.
     */
    override fun destroy() {
        levelPlayAd = null
    }

    private fun emit(event: ShowEvent) {
        // Events before the first showAd are dropped; tryEmit never suspends, so SDK callbacks are
        // not blocked.
        showEvents?.tryEmit(event)
    }

    private fun showFailed(message: String) {
        showErrorMsg = message
        emit(ShowEvent.Failed(this, message))
    }

    /** Answers one load through [continuation], and reports the shows of the ad it was built with. */
    inner class Listener(
        private val continuation: CancellableContinuation<Boolean>,
        private val loadStartedAt: Long,
    ) : LevelPlayInterstitialAdListener, LevelPlayRewardedAdListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            revenue = adInfo.revenue
            networkName = adInfo.adNetwork
            creativeId = adInfo.creativeId
            // Milliseconds on the monotonic clock since this Listener was built: created at 10_000
            // and loaded at 12_350 gives 2_350.
            latency = SystemClock.elapsedRealtime() - loadStartedAt
            adInfo.notifyCountry(onCountryReceived)
            continuation.resume(true)
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            loadErrorMsg = error.errorMessage
            continuation.resume(false)
        }

        /**
         * Success is emitted before Revenue, so collectors see the display before the paid event.
         */
        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            emit(ShowEvent.Success(this@BaseLevelPlayFullscreenAd))
            // As in LevelPlayAdView, a display is reported as paid revenue.
            emit(ShowEvent.Revenue(this@BaseLevelPlayFullscreenAd))
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            showFailed(error.errorMessage)
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            emit(ShowEvent.Clicked(this@BaseLevelPlayFullscreenAd))
        }

        /**
         * One Listener class implements both SDK listener interfaces so interstitial and rewarded
         * ads share it; this callback comes from the rewarded interface.
         */
        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
            emit(ShowEvent.Reward(this@BaseLevelPlayFullscreenAd))
        }

        /**
         * Hidden ends the show, but the flow itself never completes, so collectors must stop on
         * their own.
         */
        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            emit(ShowEvent.Hidden(this@BaseLevelPlayFullscreenAd))
        }
    }

    companion object {
        // Displayed, revenue, clicked, rewarded and hidden, with room for repeated clicks.
        private const val SHOW_EVENTS_REPLAY = 10
    }
}
