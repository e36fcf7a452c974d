package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger

import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implementation of ConfigRepository.
 *
 * Orchestrates config fetching, strategy fetching and caching.
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cacheManager: ConfigCache,
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val isNetworkAvailable: () -> Boolean = { true },
    private val countryCodeProvider: () -> String? = { null },
    private val uniqueIdGenerator: () -> String = { UUID.randomUUID().toString() },
) : ConfigRepository {

    private var cachedInitResponse: ConfigInitResponse? = null

    // Written by fetchStrategy and refreshStrategy and read by the cooldown check, which may run
    // on other threads.
    @Volatile
    private var lastStrategyFetchTime: Long? = null

    private val refreshInProgress = AtomicBoolean(false)

    // Stable requestId for this SDK session initialization (UUID)
    // This is used during init phase before a strategy response is available
    private val sessionRequestId: String by lazy { uniqueIdGenerator() }

    // Null until init finishes, true for a fresh response, false for cached or forced holdout.
    override var isInitSuccess: Boolean? = null
        private set

    // Defaults to holdout, so nothing runs a trial before init has applied a response.
    override var isHoldout: Boolean = true
        private set

    override var strategy: Strategy? = null
        private set

    override var mediationSettings: MediationSettings? = null
        private set

    override var registeredAdUnits: AdUnitsRegistered? = null
        private set

    // Until a strategy exists, callers get the per-session id, which stays stable because it is
    // generated lazily once.
    override val requestId: String
        get() = strategy?.requestId ?: sessionRequestId

    companion object {
        private const val TAG = "ConfigRepository"
    }

    override suspend fun init(): ConfigInitResult {
        GarsavanLogger.info(TAG, "Initializing...")

        // Check network before making API call
        val initResponse = if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, "Device offline, skipping Init API call")
            null
        } else {
            try {
                // A call slower than 30 s yields null here, which takes the same
                // cache-then-holdout path as being offline or a failed request.
                withTimeoutOrNull(ConfigRepository.INIT_TIMEOUT_MS) {
                    // A missing country is sent as an empty string, not omitted.
                    val deviceInfo = createDeviceInfo(deviceInfoProvider.getCountry() ?: "")
                    val request = ConfigInitRequest(userId = userId, device = deviceInfo)
                    configApiClient.fetchInit(request).getOrNull()
                }
            } catch (e: CancellationException) {
                // Cancellation must escape the generic catch below, or a cancelled caller would be
                // treated as an API failure and drop into the cache path instead of stopping.
                throw e // Re-throw cancellation
            } catch (e: Exception) {
                GarsavanLogger.warn(TAG, "Init API error: ${e.message}")
                null
            }
        }

        if (initResponse != null) {
            // API succeeded - apply response directly and return immediately
            return applyInitResponse(initResponse, usedCachedData = false, cacheTimestamp = null)
        }

        // API failed - try cache
        GarsavanLogger.warn(TAG, "Init API unavailable, trying cache")
        val cachedData = cacheManager.get()

        if (cachedData != null) {
            GarsavanLogger.info(TAG, "Using cached Init response (timestamp: ${cachedData.timestamp})")
            return applyInitResponse(cachedData.initResponse, usedCachedData = true, cacheTimestamp = cachedData.timestamp)
        }

        // API failed, no valid cache - force HOLDOUT mode
        GarsavanLogger.warn(TAG, "No valid cache, forcing HOLDOUT")
        // With neither API nor cache, holdout is forced and init is reported as failed.
        isHoldout = true
        isInitSuccess = false

        return ConfigInitResult(
            initResponse = InitResponse.Holdout(usedCachedData = false, cacheTimestamp = null),
            usedCachedData = false,
            cacheTimestamp = null,
            isForcedHoldout = true,
        )
    }

    /**
     * Applies an Init response (from API or cache) to repository state.
     * Centralizes the common response handling pattern.
     */
    private suspend fun applyInitResponse(
        response: ConfigInitResponse,
        usedCachedData: Boolean,
        cacheTimestamp: Long?,
    ): ConfigInitResult {
        cachedInitResponse = response
        // Holdout status is determined by the config response (inHoldout field) regardless
        // of whether data came from API or cache.
        isHoldout = response.inHoldout
        // Only a fresh API response counts as success; a response restored from cache applies its
        // settings but leaves this false.
        isInitSuccess = !usedCachedData
        registeredAdUnits = response.adUnitsRegistered

        // Extract mediation settings
        mediationSettings = extractMediationSettings(response)

        // Strategy is fetched after mediator init
        if (!usedCachedData && response.inHoldout) {
            // API succeeded but HOLDOUT - cache the response
            cacheManager.save(response)
            GarsavanLogger.info(TAG, "Init success: HOLDOUT, cached response")
        } else if (!usedCachedData) {
            GarsavanLogger.info(TAG, "Init success: TRIAL, will fetch strategy after mediator init")
        }

        // HOLDOUT applies whenever server says so, regardless of cached vs fresh data
        return ConfigInitResult(
            initResponse = if (response.inHoldout) {
                InitResponse.Holdout(usedCachedData = usedCachedData, cacheTimestamp = cacheTimestamp)
            } else {
                InitResponse.Trial(usedCachedData = usedCachedData, cacheTimestamp = cacheTimestamp)
            },
            usedCachedData = usedCachedData,
            cacheTimestamp = cacheTimestamp,
            mediationSettings = mediationSettings,
            registeredAdUnits = registeredAdUnits,
        )
    }

    /**
     * Public API - core logic for fetching strategy from API or cache.
     */
    override suspend fun fetchStrategy(requestId: String, countryCode: String): Result<Strategy> {
        GarsavanLogger.info(TAG, "Fetching strategy (requestId: $requestId, country: $countryCode)")

        // Check network before making API call
        if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, "Device offline, skipping Fetch Strategy API call")
            return fallbackToCachedStrategy(requestId)
        }

        val deviceInfo = createDeviceInfo(countryCode)
        val request = FetchStrategyRequest(
            userId = userId,
            requestId = requestId,
            device = deviceInfo,
        )

        val result = configApiClient.fetchStrategy(request)

        return result.fold(
            onSuccess = { response ->
                // Skip responses without fullscreen ad units and fall back to the cached strategy.
                if (!response.hasAdUnits()) {
                    GarsavanLogger.warn(TAG, "Fetch Strategy returned no fullscreen ad units, ignoring")
                    // The fetch time is stamped even though the response is discarded, so
                    // refreshStrategy still waits out its cooldown.
                    lastStrategyFetchTime = timeProvider.currentTimeMillis()
                    return@fold fallbackToCachedStrategy(requestId)
                }

                // API succeeded - use directly and cache
                strategy = Strategy.fromResponse(requestId, response)
                lastStrategyFetchTime = timeProvider.currentTimeMillis()

                // Cache the pair (init + strategy) if we have an init response
                cachedInitResponse?.let { initResponse ->
                    cacheManager.save(initResponse, response, requestId)
                }

                GarsavanLogger.info(TAG, "Fetch Strategy success")
                Result.success(strategy!!)
            },
            onFailure = { error ->
                GarsavanLogger.warn(TAG, "Fetch Strategy failed: ${error.message}")
                fallbackToCachedStrategy(requestId)
            },
        )
    }

    private suspend fun fallbackToCachedStrategy(requestId: String): Result<Strategy> {
        val cachedData = cacheManager.get()

        if (cachedData?.strategyResponse != null) {
            GarsavanLogger.info(TAG, "Using cached Strategy response")
            strategy = Strategy.fromResponse(
                requestId = cachedData.strategyRequestId ?: requestId,
                response = cachedData.strategyResponse,
            )
            return Result.success(strategy!!)
        }

        GarsavanLogger.warn(TAG, "No cached strategy available")
        return Result.failure(Exception("Fetch Strategy failed and no cache available"))
    }

    /**
     * Checks if a strategy refresh is due based on the cooldown period.
     * Returns true if lastStrategyFetchTime is null or more than 2 minutes ago.
     */
    private fun isStrategyRefreshDue(): Boolean {
        val lastFetch = lastStrategyFetchTime ?: return true
        // Cooldown is 120 000 ms (2 minutes). With the last fetch at 1 000 and now at 121 000, the
        // gap is 120 000 and a refresh is due.
        return timeProvider.currentTimeMillis() - lastFetch >= ConfigRepository.STRATEGY_REFRESH_COOLDOWN_MS
    }

    /**
     * Refreshes strategy if cooldown has expired and no refresh is in progress.
     * Failures are logged but don't propagate. Always updates lastStrategyFetchTime
     * at the end to prevent rapid retries on failure.
     *
     * Flow:
     * 1. Check cooldown (2 min) - return early if not due
     * 2. Check in-progress guard via CAS - return early if already refreshing
     * 3. Do the actual fetch
     * 4. Update lastStrategyFetchTime and reset atomic flag
     */
    override suspend fun refreshStrategy() {
        // Check cooldown period
        if (!isStrategyRefreshDue()) {
            GarsavanLogger.debug(TAG, "Strategy refresh skipped - within cooldown period")
            return
        }

        // Check in-progress via atomic CAS: only proceed if we can set false->true
        if (!refreshInProgress.compareAndSet(false, true)) {
            GarsavanLogger.debug(TAG, "Strategy refresh already in progress, skipping")
            return
        }

        // Generate new requestId and get country code
        val refreshRequestId = uniqueIdGenerator()
        // A missing country code is sent as an empty string.
        val countryCode = countryCodeProvider() ?: ""

        try {
            // Call core logic directly
            try {
                // The Result is ignored; failures already fall back to cache inside fetchStrategy.
                // This catch covers only thrown exceptions.
                fetchStrategy(refreshRequestId, countryCode)
                GarsavanLogger.debug(TAG, "Strategy refresh completed successfully")
            } catch (e: Exception) {
                GarsavanLogger.debug(TAG, "Strategy refresh failed (non-blocking): ${e.message}")
            }
        } finally {
            // Runs on success, failure and exception alike, so a failing backend is retried at
            // most once per cooldown. The flag is cleared last so the next caller sees the new
            // time.
            lastStrategyFetchTime = timeProvider.currentTimeMillis()
            refreshInProgress.set(false)
        }
    }

    private fun extractMediationSettings(response: ConfigInitResponse): MediationSettings? {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                response.applovin?.let { applovin ->
                    val bidFloorKey = applovin.overrideBidFloorKey?.takeIf { it.isNotBlank() } ?: "jC7Fp"
                    MediationSettings(
                        autoRetryHighCpm = applovin.autoRetryHighCpm,
                        backToBackHighCpm = applovin.backToBackHighCpm,
                        overrideBidFloorKey = bidFloorKey,
                    )
                }
            }
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                response.levelplay?.let { levelplay ->
                    MediationSettings(
                        autoRetryHighCpm = levelplay.autoRetryHighCpm,
                        backToBackHighCpm = levelplay.backToBackHighCpm,
                    )
                }
            }
        }
    }

    private fun createDeviceInfo(countryCode: String): ConfigDeviceInfo {
        return ConfigDeviceInfo(
            timezone = timeZone.id,
            language = locale.toLanguageTag(),
            appVersion = version,
            sdkVersion = version,
            country = countryCode,
            os = "android",
        )
    }
}
