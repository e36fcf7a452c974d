/*
 * Keeps a ready fullscreen ad per format by running two coroutine loops for each format. One loop
 * keeps a single fallback ad unit loaded. The other runs a waterfall over the remaining ad units,
 * from highest effective floor down. startLoading creates a FormatState that holds both jobs.
 * After a successful load, each loop parks on a continuation stored in that state and publishes
 * its ad. Callers read ads through getLoadedAd or awaitLoadedAd, which prefer the high-CPM ad, and
 * must call onAdShown after showing one so both loops clear their ads and reload; stopLoading
 * cancels both jobs and drops every per-format map entry.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Both loops re-read the strategy from configRepository on every cycle, so config changes apply on
 * the next load without restarting the loops.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
) : LoadingStrategy {

    companion object {
        private const val TAG = "ContinuousLoadingStrategy"

        /**
         * Picks the first ad unit flagged as fallback after sorting, else the first sorted one.
         * Builds a fallback from the publisher ad unit ID when no ad units are configured.
         */
        fun electFallback(
            adUnits: List<AdUnit>,
            publisherAdUnitId: String,
        ): AdUnit {
            // With no configured units, the publisher's own ad unit ID becomes the fallback, so
            // the fallback loop can still load; the high-CPM loop then finds an empty pool and
            // waits.
            if (adUnits.isEmpty()) {
                return AdUnit(adUnitId = publisherAdUnitId, isFallback = true)
            }
            // Sorting is by effective floor, where the override wins when set. Example: A bidFloor
            // 2.0, B override 0.5 with bidFloor 3.0, and C bidFloor 1.0 flagged fallback sort as
            // B, C, A, and C is picked. If none were flagged, B would be picked.
            val sorted = adUnits.sortedBy { it.overrideBidFloor ?: it.bidFloor }
            return sorted.firstOrNull { it.isFallback } ?: sorted.first()
        }
    }

    /**
     * Shared across formats; every call here passes the format type, so cooldown state is kept per
     * format.
     */
    private val cooldownTracker = CooldownTracker()

    // Per-format state
    private class FormatState(
        val fallbackJob: Job,
        val highCpmJob: Job,
    ) {
        // Volatile because the loop coroutines write these fields while callers of hasLoadedAd and
        // getLoadedAd read them.
        @Volatile
        var loadedFallbackAd: FullscreenAd? = null

        @Volatile
        var loadedHighCpmAd: FullscreenAd? = null

        // Non-null only while a loop is suspended waiting for a show. onAdShown takes it with
        // getAndSet(null), so each continuation is resumed at most once, even if onAdShown is
        // called twice.
        val fallbackShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
        val highCpmShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
    }

    /**
     * A key here means loading was started for that format; startLoading uses it as the guard
     * against starting twice.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    // Per-format shared flow for awaitLoadedAd notification
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()

    // Per-format publisher ad unit ID
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    ) {
        // The lock makes the containsKey check and the final insert one step, so two concurrent
        // calls for one format cannot both launch loops.
        synchronized(formatStates) {
            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
                return
            }

            GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")
            publisherAdUnitIds[adFormatType] = publisherAdUnitId
            // replay = 1 keeps the last signal, so an awaitLoadedAd that subscribes after the emit
            // still receives it and re-checks getLoadedAd.
            val signal = MutableSharedFlow<Unit>(replay = 1)
            adLoadedSignals[adFormatType] = signal

            val onAdLoaded: () -> Unit = {
                signal.tryEmit(Unit)
            }

            // Both jobs start before the FormatState is stored. Each loop looks up the state only
            // after a successful load, and returns if the format is missing at that point.
            val fallbackJob = scope.launch {
                runFallbackLoop(adFormatType, publisherAdUnitId, trackAdSequentialCall, onAdLoaded)
            }
            val highCpmJob = scope.launch {
                runHighCpmLoop(adFormatType, publisherAdUnitId, trackAdSequentialCall, onAdLoaded)
            }

            formatStates[adFormatType] = FormatState(fallbackJob, highCpmJob)
        }
    }

    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        val state = formatStates[adFormatType] ?: return false
        val highCpm = state.loadedHighCpmAd
        // A stored ad that reports not ready is treated as absent but is not cleared; its loop
        // keeps waiting for onAdShown.
        if (highCpm != null && highCpm.isReady) return true
        val fallback = state.loadedFallbackAd
        return fallback != null && fallback.isReady
    }

    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // High-CPM takes priority over fallback when both are loaded
        state.loadedHighCpmAd?.let { ad ->
            if (ad.isReady) return ad
        }
        state.loadedFallbackAd?.let { ad ->
            if (ad.isReady) return ad
        }
        return null
    }

    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        // Check immediately first
        getLoadedAd(adFormatType)?.let { return it }

        val signal = adLoadedSignals[adFormatType]
            ?: throw IllegalStateException("Loading not started for $adFormatType")

        // A replayed signal can be stale, for example from an ad already shown. Mapping each
        // signal to getLoadedAd and dropping nulls keeps this call waiting until a signal
        // coincides with a ready ad.
        return signal
            .map { getLoadedAd(adFormatType) }
            .filterNotNull()
            .first()
    }

    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return
        GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")

        // Signal both loops so they restart their cycles
        state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
        // Both loops restart though only one ad was shown, so the other loaded ad is dropped and
        // reloaded. A loop that is still loading has no continuation and is not affected.
        state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
    }

    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        // Removing the entry first makes a repeated call return early. It also makes a loop that
        // finishes a load afterwards find no state and return.
        val state = formatStates.remove(adFormatType) ?: return
        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")
        state.fallbackJob.cancel()
        state.highCpmJob.cancel()
        adLoadedSignals.remove(adFormatType)
        publisherAdUnitIds.remove(adFormatType)
    }

    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        // Keys are copied first because stopLoading removes entries during the iteration.
        for (adFormatType in formatStates.keys.toList()) {
            stopLoading(adFormatType)
        }
    }

    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        val backoff = BackoffManager()

        // The condition checks the scope, not the job. A loop cancelled by stopLoading ends
        // through the CancellationException raised at its next suspension point.
        while (scope.isActive) {
            try {
                // Pause until network is available
                connectivityMonitor.awaitConnected()

                // Read ad units from latest config on every iteration
                val strategy = configRepository.strategy
                val config = strategy?.configFor(adFormatType)
                val adUnits = config?.adUnits ?: emptyList()
                // A missing strategy gives an empty unit list and an empty request ID, which still
                // allows the publisher ID fallback to load.
                val requestId = strategy?.requestId.orEmpty()

                // Elect the fallback ad unit
                var fallbackAdUnit = electFallback(adUnits, publisherAdUnitId)

                // overrideBidFloor must not be set for fallback ad unit
                if (fallbackAdUnit.overrideBidFloor != null) {
                    GarsavanLogger.info(
                        TAG,
                        "Skipping overrideBidFloor for fallback ${fallbackAdUnit.adUnitId} — not allowed for fallback loading",
                    )
                    // The copy loads with bidFloor only, so updateBidFloor in loadAdUnit receives
                    // a null override.
                    fallbackAdUnit = fallbackAdUnit.copy(overrideBidFloor = null)
                }

                // Load fallback
                val fallbackAd = loadAdUnit(fallbackAdUnit, adFormatType, requestId, trackAdSequentialCall)
                // On failure the loop waits the next BackoffManager interval, then repeats the
                // election with fresh config.
                if (fallbackAd == null) {
                    val waitMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Fallback load failed for $adFormatType, backing off ${waitMs}ms")
                    if (waitMs > 0) delay(waitMs)
                    continue
                }

                // If the format was stopped during the load, the loaded ad is discarded and the
                // loop ends. Otherwise the success resets the backoff.
                val state = formatStates[adFormatType] ?: return
                backoff.reset()
                GarsavanLogger.info(TAG, "Fallback ad loaded for $adFormatType, waiting for show")

                // Wait for ad to be shown. The ad is stored and signalled only once the continuation
                // is set, so a show that follows at once still restarts this loop.
                awaitAdShown { cont ->
                    state.fallbackShowContinuation.set(cont)
                    // The continuation is stored before the ad is published, so an onAdShown that
                    // follows the signal always finds it. When cont is null, which happens on
                    // cancellation, nothing is published.
                    if (cont != null) { state.loadedFallbackAd = fallbackAd; onAdLoaded() }
                }

                // Clear and restart
                state.loadedFallbackAd = null
                GarsavanLogger.info(TAG, "Fallback ad shown for $adFormatType, restarting cycle")
            } catch (ce: CancellationException) {
                // Rethrown so cancellation from stopLoading ends the loop instead of being logged
                // and retried.
                throw ce
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                // Any other error from config, election or loading waits one backoff interval, and
                // the cycle starts over.
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        val backoff = BackoffManager()
        // Set while the pool is empty, so the backoff is reset once when units reappear rather
        // than on every pass.
        var previousBackoffExceeded = false

        while (scope.isActive) {
            try {
                // Pause until network is available
                connectivityMonitor.awaitConnected()

                // Read ad units from latest config on every iteration
                val strategy = configRepository.strategy
                val config = strategy?.configFor(adFormatType)
                val adUnits = config?.adUnits ?: emptyList()
                val requestId = strategy?.requestId.orEmpty()

                // Elected the same way as in the fallback loop, before any override is stripped,
                // so the equality filter removes that unit. Example: with A at 2.0, B at override
                // 0.5, and C the fallback at 1.0, the waterfall order is A then B.
                val fallbackAdUnit = electFallback(adUnits, publisherAdUnitId)

                // Remove fallback from the pool, sort rest by effective floor descending
                val highCpmAdUnits = adUnits
                    .filter { it != fallbackAdUnit }
                    .sortedByDescending { it.overrideBidFloor ?: it.bidFloor }

                // Defaults to 20 seconds when the format has no config.
                val cooldownSeconds = config?.cooldownSeconds ?: 20

                // If no high CPM ad units, back off and check the config again
                if (highCpmAdUnits.isEmpty()) {
                    GarsavanLogger.info(TAG, "No high CPM ad units for $adFormatType, waiting")
                    // The backoff is not reset while the pool stays empty, so each wait takes the
                    // next BackoffManager interval.
                    delay(backoff.getNextBackoffMillis())
                    previousBackoffExceeded = true
                    continue
                }

                // Reset backoff once high CPM ad units are available again
                if (previousBackoffExceeded) {
                    backoff.reset()
                    previousBackoffExceeded = false
                }

                // Attempt waterfall
                val loadedAd = runWaterfall(highCpmAdUnits, cooldownSeconds, adFormatType, requestId, trackAdSequentialCall)

                // Null means every unit either failed to load or was skipped for cooldown.
                if (loadedAd == null) {
                    // Waterfall exhausted all cooldown-eligible ad units
                    val waitMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Waterfall exhausted for $adFormatType, backing off ${waitMs}ms")
                    if (waitMs > 0) delay(waitMs)
                    continue
                }

                val state = formatStates[adFormatType] ?: return
                backoff.reset()
                // Resets this format's cooldown record after a success, before the loop waits for
                // a show.
                cooldownTracker.reset(adFormatType)
                val loadFloor = if (loadedAd.overrideBidFloor != null)
                    "overrideBidFloor=${loadedAd.overrideBidFloor}" else "bidFloor=${loadedAd.bidFloor}"
                GarsavanLogger.info(TAG, "High CPM ad loaded for $adFormatType: ${loadedAd.adUnitId} ($loadFloor), waiting for show")

                // Wait for ad to be shown; as above, the ad is stored and signalled once the
                // continuation is set.
                awaitAdShown { cont ->
                    state.highCpmShowContinuation.set(cont)
                    // Same ordering as in the fallback loop: the continuation is stored first,
                    // then the ad is published and signalled.
                    if (cont != null) { state.loadedHighCpmAd = loadedAd; onAdLoaded() }
                }

                // Clear and restart
                state.loadedHighCpmAd = null
                GarsavanLogger.info(TAG, "High CPM ad shown for $adFormatType, restarting cycle")
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    /**
     * Waterfall pass over the provided ad units. Returns the first successfully loaded ad,
     * or null if all eligible units fail or are throttled.
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    ): FullscreenAd? {
        // Units are tried in the given order, which runHighCpmLoop sets as highest effective floor
        // first. The first non-null load ends the pass.
        for ((index, adUnit) in adUnits.withIndex()) {
            val floorInfo = if (adUnit.overrideBidFloor != null)
                "overrideBidFloor=${adUnit.overrideBidFloor}" else "bidFloor=${adUnit.bidFloor}"
            GarsavanLogger.info(TAG, "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: ${adUnit.adUnitId} ($floorInfo)")
            // Skip ad unit if in cooldown group and within cooldown window
            if (adUnit.inCooldownGroup && cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                GarsavanLogger.info(TAG, "Skipping ${adUnit.adUnitId} due to cooldown")
                continue
            }
            // The attempt is recorded before loading, so a load that then fails still counts
            // toward the format's cooldown.
            if (adUnit.inCooldownGroup) {
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }

            val ad = loadAdUnit(adUnit, adFormatType, requestId, trackAdSequentialCall)
            if (ad != null) return ad
        }
        return null
    }

    /** Create/get an ad instance and start loading; returns the ad if loaded successfully. */
    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    ): FullscreenAd? {
        // Requests an instance for a one-unit list, using the format as both ad format and
        // placement format, under the "continuous" label.
        val ads = adInstanceManager.createOrGetAdInstance(
            listOf(adUnit),
            adFormatType,
            adFormatType,
            "continuous",
        )
        // A null result counts as a failed load. An empty list would make first() throw instead,
        // and the calling loop's catch handles it.
        val ad = ads?.first() ?: return null

        // An instance that is already ready is returned as is, with no new load and no floor
        // update.
        if (ad.isReady) return ad

        // Floors are applied before the load starts; for the fallback loop, the override is always
        // null here.
        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)
        return adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            placementFormatType = adFormatType,
            ad = ad,
            isHoldout = false,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
        )
    }

    /** Suspend until the continuation handed to [setContinuation] is resumed (i.e. onAdShown fires). */
    private suspend fun awaitAdShown(setContinuation: (CancellableContinuation<Unit>?) -> Unit) {
        // setContinuation runs with the live continuation before the coroutine suspends. On
        // cancellation it is called with null, which clears the stored reference without
        // republishing the ad.
        suspendCancellableCoroutine { cont ->
            setContinuation(cont)
            cont.invokeOnCancellation { setContinuation(null) }
        }
    }
}
