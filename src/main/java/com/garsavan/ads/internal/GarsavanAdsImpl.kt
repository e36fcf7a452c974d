/*
 * Serves as the ad entry point: init configures and starts the mediation SDK and, for trial users
 * only, fetches a strategy, while later calls create banner and MREC views or load and show
 * interstitial and rewarded ads. Every load, show and readiness call first reads the mediation
 * initializer's state and fails at once when the SDK is not up. Loads run the trial or holdout
 * path of a FullscreenAdLoader inside a coroutine on the shared scope, and shows collect a
 * ShowEvent flow obtained from FullscreenAdapter. Results reach the caller's callbacks through a
 * Handler obtained per call, while analytics logging runs in separate coroutines on the same
 * scope.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdHiddenEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.ads.internal.repository.trackAdShowFailed
import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

// GarsavanAds facade: validates initialization, routes to holdout/trial load paths,
// delegates show to FullscreenAdapter, and notifies the fullscreen loaders when an ad was shown (trial only).

internal class GarsavanAdsImpl(
    private val context: Context,
    override val Max: GarsavanApplovinFunctions,
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val mediationInitializer: MediationInitializer,
    private val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val configRepository: ConfigRepository,
    private val mediationInfo: GarsavanMediationInfo,
) : GarsavanAdsInternal {

    /**
     * TAG labels every log line from this class. With SEQUENTIAL_LOADING_ENABLED false, a trial
     * load request is dropped while an earlier trial load of the same format is still active;
     * holdout loads are never guarded.
     */
    companion object {
        private const val TAG = "GarsavanAds"
        private const val SEQUENTIAL_LOADING_ENABLED = false
    }

    /**
     * Read once at construction and reused as the network name for view trackers, sequential-call
     * tracking and revenue events.
     */
    private val mediatorName = mediationInfo.mediationType.mediatorName

    // Store load job references to prevent duplicate loadings
    var interstitialLoadJob: Job? = null
    /**
     * A trial load checks these before launching; a holdout load overwrites the reference without
     * checking, so after a holdout load the field holds only the newest job.
     */
    var rewardedLoadJob: Job? = null

    /**
     * Applies the mediation settings, initializes the mediation SDK and fetches the strategy for trial users.
     *
     * @param configResult The result of the Garsavan configuration initialization.
     * @param userId The user ID passed to the mediation SDK.
     */
    override fun init(configResult: Result<ConfigInitResult>, userId: String): Job = scope.launch {
        // A failed config result becomes null here. That skips the mediation settings below, and
        // through the null-safe check further down it also makes the user count as non-trial.
        val configResult = configResult.getOrNull()

        if (configResult != null) {
            // Settings are applied only when both mediationSettings and registeredAdUnits are
            // present; if either is null the adapter is left unconfigured. This happens before the
            // SDK is initialized.
            configResult.mediationSettings?.let { mediationSettings ->
                configResult.registeredAdUnits?.let { registeredAdUnits ->
                    fullscreenAdapter.configureMediationSettings(mediationSettings, registeredAdUnits)
                }
            }
        }

        val initResult = mediationInitializer.initializeSdk(mediationInfo.key, userId)
        // On SDK failure the coroutine returns after logging, so a trial user gets no strategy
        // fetch, and the Job returned by init still completes normally rather than failing.
        if (initResult.isFailure) {
            GarsavanLogger.error(TAG, "${mediationInfo.mediationType} SDK initialization failed: ${initResult.exceptionOrNull()?.message}")
            return@launch
        }

        // The country code is read only after a successful SDK start and is passed on to the
        // strategy request.
        val countryCode = mediationInitializer.countryCode

        // The Trial type check is false when the config result was null, so a failed config
        // returns here without fetching a strategy.
        val isTrial = configResult?.initResponse is InitResponse.Trial
        if (!isTrial) {
            return@launch
        }

        // Fetch strategy for trial users
        val requestId = uniqueIdGenerator()
        // A failed fetch is only logged; init completes anyway, and nothing here retries it.
        configRepository.fetchStrategy(requestId, countryCode).onFailure {
            GarsavanLogger.warn(TAG, "Failed to fetch strategy: ${it.message}, continuing with cached data if available")
        }
    }

    /**
     * Triggers a non-blocking strategy refresh in the background.
     */
    private fun triggerStrategyRefresh() {
        // Holdout users skip the refresh entirely, since their loads go to loadHoldout with the
        // caller's ad unit.
        if (configRepository.isHoldout) {
            return
        }
        // Launched as its own coroutine on the scope, so the calling load or show coroutine
        // continues without waiting, and an exception is logged at debug level instead of reaching
        // that caller.
        scope.launch {
            try {
                configRepository.refreshStrategy()
            } catch (e: Exception) {
                GarsavanLogger.debug(TAG, "Strategy refresh error: ${e.message}")
            }
        }
    }

    /**
     * The tracker gets lambdas for init success, holdout and country code, so those values are
     * read when an event fires, while requestId is read once here. Banner views are built with
     * isBanner true on the MAX path.
     */
    @Synchronized
    override fun createBannerAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.BANNER

        val viewEventTracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = configRepository.requestId,
            isInitSuccess = { configRepository.isInitSuccess},
            isHoldout = { configRepository.isHoldout },
            adFormat = adFormatType,
            countryCode = { mediationInitializer.countryCode },
            networkName = mediatorName
        )
        // The when is exhaustive over the two mediation types, so a new type needs a branch here
        // and in createMrecAdView.
        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinAdView(
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormatType,
                isBanner = true,
                viewEventTracker = viewEventTracker,
                uniqueIdGenerator = uniqueIdGenerator
            )

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayAdView(
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormatType,
                eventTracker = viewEventTracker,
                uniqueIdGenerator = uniqueIdGenerator
            )
        }
    }

    /**
     * Same as createBannerAdView except for the MREC format and isBanner false on the MAX path;
     * LevelPlay views take no banner flag at all.
     */
    @Synchronized
    override fun createMrecAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.MREC

        val viewEventTracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = configRepository.requestId,
            isInitSuccess = { configRepository.isInitSuccess },
            isHoldout = { configRepository.isHoldout },
            adFormat = adFormatType,
            countryCode = { mediationInitializer.countryCode },
            networkName = mediatorName
        )

        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinAdView(
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormatType,
                isBanner = false,
                viewEventTracker = viewEventTracker,
                uniqueIdGenerator = uniqueIdGenerator
            )

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayAdView(
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormatType,
                eventTracker = viewEventTracker,
                uniqueIdGenerator = uniqueIdGenerator
            )
        }
    }

    /**
     * Delegates with a null config to the synchronized load path below.
     */
    @Synchronized
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) =
        loadInterstitial(adUnitId, null, callback)

    /**
     * Synchronized so the isActive check and the assignment of interstitialLoadJob happen
     * together; without the lock, two trial calls could both see no active job and start two
     * loads.
     */
    @Synchronized
    override fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        val adFormat = GarsavanAdFormatType.INTER
        // isHoldout is read once and captured, so the job keeps the same user group even if the
        // repository value changes while it runs.
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info(TAG, "loadInterstitial called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        // Fail fast if mediation SDK not initialized (non-blocking check)
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormat,
            isHoldout = isHoldout,
            trackSequentialCall = eventRepository::trackSequentialCallDueToInitializationError
        )
        // On init failure the callback fires synchronously on the calling thread, not through a
        // handler. The error carries the ad unit only for holdout users: a holdout call with unit
        // A gets A, a trial call gets null.
        if (errorMessage != null) {
            GarsavanLogger.error(TAG, "loadInterstitial failed due to initialization error: $errorMessage")
            callback.onAdLoadFailed(GarsavanAdError(errorMessage, if(isHoldout) adUnitId else null))
            return
        }

        // A trial request made while a load is active returns with no callback at all, so the
        // caller learns the outcome only from the first request's callback.
        if (!SEQUENTIAL_LOADING_ENABLED && !isHoldout) {
            if (interstitialLoadJob?.isActive == true) {
                GarsavanLogger.warn(TAG, "$adFormat ad loading already in progress, ignoring request")
                return
            }
        }

        // The handler is obtained before the coroutine starts, on the thread that called load, and
        // every result inside the job is posted through it.
        val handler = AndroidHandler.createHandler()
        // Launched on the shared scope, so the job outlives this call and is kept for the
        // duplicate check above.
        interstitialLoadJob = scope.launch {
            try {
                // Started as a separate coroutine and not awaited, so the load below may still use
                // the strategy from before this refresh.
                triggerStrategyRefresh()

                val userGroupInfo = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                GarsavanLogger.debug(TAG, "Starting $adFormat load for $userGroupInfo")

                // Trial loads hand only the ad unit to the loader, while holdout loads also pass
                // the repository's current requestId.
                val loadEvent = if (!isHoldout) {
                    interstitialAdLoader.loadTrial(adUnitId)
                } else {
                    interstitialAdLoader.loadHoldout(adUnitId, configRepository.requestId)
                }

                // This when is for logging only; delivery of the result happens in handleLoadEvent
                // below.
                when (loadEvent) {
                    is LoadEvent.Success -> {
                        GarsavanLogger.info(TAG, "$adFormat load succeeded: ${loadEvent.garsavanAd}")
                    }
                    is LoadEvent.NoFill -> {
                        GarsavanLogger.warn(TAG, "$adFormat load failed: ${loadEvent.garsavanAdError.message}")
                    }
                }

                handleLoadEvent(loadEvent, handler, callback)
            } catch (e: Exception) {

                // Any exception from the loader ends here as a single onAdLoadFailed with a null
                // ad unit, even for holdout users, using a generic message when the exception has
                // none.
                GarsavanLogger.error(TAG, "Unexpected error loading $adFormat: ${e.message}", e)
                handler.post {

                    callback.onAdLoadFailed(GarsavanAdError(
                        errorMessage = e.message ?: "Unexpected error",
                        adUnitId = null
                    ))
                }
            }
        }
    }

    /**
     * A fresh handler is created per show; all the work, including the init check, happens in
     * showAd.
     */
    override fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        showAd(
            activity = activity,
            adFormatType = GarsavanAdFormatType.INTER,
            handler = AndroidHandler.createHandler(),
            adUnitId = adUnitId,
            placementId = placementId,
            customData = customData,
            callback = callback
        )
    }

    /**
     * Passes no tracking functions, so a readiness check while uninitialized tracks nothing and
     * just returns false.
     */
    override fun isInterstitialReady(adUnitId: String): Boolean {
        val adFormat = GarsavanAdFormatType.INTER
        val isHoldout = configRepository.isHoldout
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormat,
            isHoldout = isHoldout
        )
        if (errorMessage != null) {
            return false
        }

        // Trial users are checked by format alone with a null ad unit, so the caller's adUnitId
        // matters here only for holdout users.
        return fullscreenAdapter.isReady(
            adFormatType = adFormat,
            adUnitId = if(isHoldout) adUnitId else null
        )
    }

    /**
     * Forwarded with the caller's ad unit for both user groups, with no initialization check.
     */
    override fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        fullscreenAdapter.setExtraParameter(
            adFormatType = GarsavanAdFormatType.INTER,
            adUnitId = adUnitId,
            key = key,
            value = value
        )
    }

    /**
     * Like setInterstitialExtraParameter but for values of any type, also forwarded without an
     * initialization check.
     */
    override fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(
            adFormatType = GarsavanAdFormatType.INTER,
            adUnitId = adUnitId,
            key = key,
            value = value
        )
    }

    /**
     * Delegates with a null config to the synchronized rewarded load below.
     */
    @Synchronized
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) =
        loadRewarded(adUnitId, null, callback)

    /**
     * Mirrors loadInterstitial step for step but uses the REWARD format, rewardedAdLoader and
     * rewardedLoadJob, so an active interstitial load never causes a rewarded request to be
     * dropped.
     */
    @Synchronized
    override fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        val adFormat = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info(TAG, "loadRewarded called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        // Fail fast if mediation SDK not initialized (non-blocking check)
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormat,
            isHoldout = isHoldout,
            trackSequentialCall = eventRepository::trackSequentialCallDueToInitializationError
        )
        if (errorMessage != null) {
            GarsavanLogger.error(TAG, "loadRewarded failed due to initialization error: $errorMessage")
            callback.onAdLoadFailed(GarsavanAdError(errorMessage, if(isHoldout) adUnitId else null))
            return
        }

        // Same trial-only duplicate guard as the interstitial path, keyed on rewardedLoadJob.
        if (!SEQUENTIAL_LOADING_ENABLED && !isHoldout) {
            if (rewardedLoadJob?.isActive == true) {
                GarsavanLogger.warn(TAG, "$adFormat ad loading already in progress, ignoring request")
                return
            }
        }

        val handler = AndroidHandler.createHandler()
        rewardedLoadJob = scope.launch {
            try {
                triggerStrategyRefresh()

                val userGroupInfo = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                GarsavanLogger.debug(TAG, "Starting $adFormat load for $userGroupInfo")

                val loadEvent = if (!isHoldout) {
                    rewardedAdLoader.loadTrial(adUnitId)
                } else {
                    rewardedAdLoader.loadHoldout(adUnitId, configRepository.requestId)
                }

                when (loadEvent) {
                    is LoadEvent.Success -> {
                        GarsavanLogger.info(TAG, "$adFormat load succeeded: ${loadEvent.garsavanAd}")
                    }

                    is LoadEvent.NoFill -> {
                        GarsavanLogger.warn(TAG, "$adFormat load failed: ${loadEvent.garsavanAdError.message}")
                    }
                }

                handleLoadEvent(loadEvent, handler, callback)
            } catch (e: Exception) {

                GarsavanLogger.error(TAG, "Unexpected error loading $adFormat: ${e.message}", e)
                handler.post {

                    callback.onAdLoadFailed(GarsavanAdError(
                        errorMessage = e.message ?: "Unexpected error",
                        adUnitId = null
                    ))
                }
            }
        }
    }

    /**
     * Rewarded shows share showAd with interstitials; only the REWARD format changes how Reward
     * and Hidden events are reported.
     */
    override fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        showAd(
            activity = activity,
            adFormatType = GarsavanAdFormatType.REWARD,
            handler = AndroidHandler.createHandler(),
            adUnitId = adUnitId,
            placementId = placementId,
            customData = customData,
            callback = callback
        )
    }

    /**
     * Same readiness rule as isInterstitialReady: false while uninitialized, otherwise checked by
     * format alone for trial users.
     */
    override fun isRewardedReady(adUnitId: String): Boolean {
        val adFormat = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormat,
            isHoldout = isHoldout
        )
        if (errorMessage != null) {
            return false
        }

        return fullscreenAdapter.isReady(
            adFormatType = adFormat,
            adUnitId = if(isHoldout) adUnitId else null
        )
    }

    /**
     * Rewarded extra parameters go to the adapter like the interstitial ones, regardless of
     * initialization state.
     */
    override fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        fullscreenAdapter.setExtraParameter(
            adFormatType = GarsavanAdFormatType.REWARD,
            adUnitId = adUnitId,
            key = key,
            value = value
        )
    }

    override fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(
            adFormatType = GarsavanAdFormatType.REWARD,
            adUnitId = adUnitId,
            key = key,
            value = value
        )
    }

    /**
     * Maps the load outcome to exactly one callback, always posted through the handler so the
     * caller receives it on the handler's thread and not on the coroutine's.
     */
    private fun handleLoadEvent(
        loadEvent: LoadEvent,
        handler: Handler,
        callback: GarsavanAdsLoadCallback
    ) {
        when (loadEvent) {
            is LoadEvent.Success -> {
                handler.post {
                    callback.onAdLoadSuccess(loadEvent.garsavanAd)
                }
            }
            is LoadEvent.NoFill -> {
                handler.post {
                    callback.onAdLoadFailed(loadEvent.garsavanAdError)
                }
            }
        }
    }

    /**
     * The init check here passes only the show-failure tracker. On failure the callback fires
     * synchronously with an empty ad, since no ad exists yet.
     */
    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        handler: Handler,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val isHoldout = configRepository.isHoldout

        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackAdShowFailed = eventRepository::trackAdShowFailed
        )

        if (errorMessage != null) {
            callback.onAdShowFailed(
                GarsavanAdInternal.createEmptyGarsavanAd(),
                GarsavanAdError(errorMessage, if(isHoldout) adUnitId else null)
            )
            return
        }

        // The show flow is requested synchronously on the calling thread, with the activity,
        // before any coroutine starts; only its collection moves onto the scope.
        val showEventFlow = fullscreenAdapter.show(
            adFormatType = adFormatType,
            activity = activity,
            adUnitId = if(isHoldout) adUnitId else null,
            placementId = placementId,
            customData = customData
        )

        // The refresh is launched first without waiting, then this coroutine stays in
        // handleShowEvents until a Failed or Hidden event cancels it.
        scope.launch {
            triggerStrategyRefresh()
            handleShowEvents(showEventFlow, handler, callback, adFormatType, isHoldout)
        }
    }

    /**
     * Each event becomes a callback posted through the handler, with analytics launched as
     * separate coroutines on the scope. Because those logging jobs are children of the scope and
     * not of this coroutine, the cancel after Failed or Hidden does not stop them.
     */
    private suspend fun handleShowEvents(
        showFlow: Flow<ShowEvent>,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
    ) {
        showFlow.collect { showEvent ->
            when (showEvent) {
                is ShowEvent.Success -> {
                    handler.post {
                        callback.onAdShowSuccess(showEvent.garsavanAd)
                    }
                }
                is ShowEvent.Clicked -> {
                    val garsavanAd = showEvent.garsavanAd
                    // isInitSuccess is read when the click log runs, not when the show started.
                    scope.launch {
                        eventRepository.logAdClickedEvent(garsavanAd.requestId, garsavanAd.adLoadId, garsavanAd.placementTag, garsavanAd.adUnitId,
                            garsavanAd.adFormat, garsavanAd.networkName, garsavanAd.creativeId, isHoldout, configRepository.isInitSuccess)
                    }
                    handler.post {
                        callback.onAdClicked(garsavanAd)
                    }
                }
                is ShowEvent.Failed -> {
                    val garsavanAd = showEvent.garsavanAd
                    scope.launch {
                        eventRepository.logAdShowFailedEvent(garsavanAd.requestId, garsavanAd.adLoadId, adFormatType.name, garsavanAd.networkName, garsavanAd.creativeId, isHoldout,
                            configRepository.isInitSuccess, "Show failed for ${adFormatType.name}, Error: ${showEvent.error}", garsavanAd.adUnitId)
                    }

                    handler.post {
                        callback.onAdShowFailed(garsavanAd, GarsavanAdError(showEvent.error, if(isHoldout) garsavanAd.adUnitId else null))
                    }
                    // Cancelling the collecting coroutine stops this show's handling after a
                    // failure; the failure callback above is already posted and still runs.
                    coroutineContext.cancel()
                }
                is ShowEvent.Hidden -> {
                    val garsavanAd = showEvent.garsavanAd
                    scope.launch {
                        eventRepository.logAdHiddenEvent(garsavanAd.requestId, garsavanAd.adLoadId, garsavanAd.placementTag,
                            garsavanAd.adUnitId,
                            garsavanAd.adFormat, garsavanAd.networkName, garsavanAd.creativeId, isHoldout, configRepository.isInitSuccess)
                    }

                    // Only a hidden ad counts as shown for the loaders, and notifyAdShown rereads
                    // the holdout flag instead of using the value captured for this show.
                    notifyAdShown(adFormatType)

                    // Fire onAdRewarded before onAdHidden when the ad requested as rewarded was not served as one
                    if (adFormatType == GarsavanAdFormatType.REWARD && garsavanAd.adFormat != "REWARD") {
                        handler.post {
                            callback.onAdRewarded(garsavanAd)
                        }
                    }

                    // Posted after any onAdRewarded above on the same handler, so a REWARD request
                    // served with any adFormat other than "REWARD" gets onAdRewarded first and
                    // then onAdHidden.
                    handler.post {
                        callback.onAdHidden(garsavanAd)
                    }
                    // Hidden ends the show the same way Failed does, so events emitted after it
                    // are not handled here.
                    coroutineContext.cancel()
                }
                is ShowEvent.Revenue -> {
                    // Uses the requested format as originalAdFormat, which may differ from the
                    // served format in garsavanAd.adFormat.
                    scope.launch {
                        // overrideBidFloor and isFallback are sent only when the ad is a
                        // FullscreenAd and are null otherwise; country code and isInitSuccess are
                        // read when the log runs.
                        eventRepository.logEstimatedAdRevenueEvent(
                            requestId = showEvent.garsavanAd.requestId,
                            adLoadId = showEvent.garsavanAd.adLoadId,
                            placementTag = showEvent.garsavanAd.placementTag,
                            adUnitId = showEvent.garsavanAd.adUnitId,
                            adFormat = showEvent.garsavanAd.adFormat,
                            networkName = showEvent.garsavanAd.networkName,
                            revenue = showEvent.garsavanAd.revenue,
                            creativeId = showEvent.garsavanAd.creativeId,
                            isHoldout = isHoldout,
                            isInitSuccess = configRepository.isInitSuccess,
                            originalAdFormat = adFormatType.name,
                            countryCode = mediationInitializer.countryCode,
                            networkPlatform = mediatorName,
                            overrideBidFloor = (showEvent.garsavanAd as? FullscreenAd)?.overrideBidFloor,
                            isFallback = (showEvent.garsavanAd as? FullscreenAd)?.isFallback
                        )
                    }

                    // Revenue does not end the collection, so each revenue event for one show
                    // reaches the callback.
                    handler.post {
                        callback.onAdRevenuePaid(showEvent.garsavanAd)
                    }
                }
                is ShowEvent.Reward -> {
                    // A Reward event for an interstitial request is dropped, so onAdRewarded comes
                    // from here only for REWARD requests.
                    if (adFormatType == GarsavanAdFormatType.REWARD) {
                        handler.post {
                            callback.onAdRewarded(showEvent.garsavanAd)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing for holdout users, so their loaders never hear about shown ads; BANNER and MREC
     * fall to the empty branch.
     */
    private fun notifyAdShown(adFormatType: GarsavanAdFormatType) {
        if (configRepository.isHoldout) return

        when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialAdLoader.notifyShown()
            GarsavanAdFormatType.REWARD -> rewardedAdLoader.notifyShown()
            else -> { /* Banner and MREC don't use fullscreen loaders */ }
        }
    }

    /**
     * Checks if mediation SDK initialization succeeded and handles the failure case.
     * Kicks off non-blocking event tracking with the given tracking functions,
     * then returns an error string if the SDK is not initialized, or null if ready.
     *
     * @param adFormatType The ad format type
     * @param isHoldout Whether this is a holdout user
     * @param trackSequentialCall Optional function tracking the sequential call event
     * @param trackAdShowFailed Optional function tracking the ad show failed event
     * @return Error message string if SDK not initialized, null if initialization succeeded
     */
    private fun checkAndHandleMediationInitializationError(
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        trackSequentialCall: (suspend (
            adFormatType: String,
            errorMessage: String,
            isInitSuccess: Boolean?,
            isHoldoutUser: Boolean,
            mediatorName: String?
        ) -> Unit)? = null,
        trackAdShowFailed: (suspend (
            adFormatType: String,
            errorMessage: String,
            isInitSuccess: Boolean?,
            isHoldout: Boolean,
        ) -> Unit)? = null,
    ): String? {
        // Reads the current initialization state without waiting, so a call made after init starts
        // but before the SDK is up is refused.
        if (!mediationInitializer.initializationState.value) {
            val errorMessage = "Mediation SDK is not initialized"
            // Both tracker launches run whenever init is missing, and a null function makes its
            // coroutine do nothing. Load calls pass the sequential-call tracker, showAd the
            // show-failure tracker, and readiness checks neither.
            scope.launch {
                trackSequentialCall?.invoke(
                    adFormatType.name,
                    errorMessage,
                    configRepository.isInitSuccess,
                    isHoldout,
                    mediatorName
                )
            }

            scope.launch {
                trackAdShowFailed?.invoke(
                    adFormatType.name,
                    errorMessage,
                    configRepository.isInitSuccess,
                    isHoldout
                )
            }

            // Every caller treats any non-null result as failure, and the message is always this
            // same fixed text.
            return errorMessage
        }
        return null
    }
}
