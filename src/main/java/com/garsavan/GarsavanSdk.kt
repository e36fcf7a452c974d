package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The main entry point for the Garsavan SDK.
 *
 * This object serves as the facade for accessing all of the SDK's functionalities,
 * including ad mediation and analytics reporting.
 *
 * - **Ads**: Provides methods for ad mediation, including loading and showing ads.
 *   Accessing this property when not initialized with a valid `GarsavanMediationInfo`
 *   will throw an exception.
 * - **Analytics**: Provides methods for logging analytics events. This property is
 *   always available after SDK initialization.
 *
 * Mediation functionality within the SDK can be disabled by passing a `null`
 * `GarsavanMediationInfo` object during the initialization process.
 */
object GarsavanSdk {

    private var initJob: Job? = null
    private const val TAG = "GarsavanSdk"

    /**
     * Access the public ad mediation API.
     */
    @JvmStatic
    val Ads: GarsavanAds
        get() = try {
            // The UninitializedPropertyAccessException is rethrown as IllegalStateException,
            // keeping it as the cause.
            adsInternal
        } catch (e: UninitializedPropertyAccessException) {
            throw IllegalStateException(
                "`GarsavanSdk.Ads` cannot be accessed before initialization. " +
                        "Please call `GarsavanSdk.initialize()` first with a valid `GarsavanMediationInfo`.", e)
        }

    /**
     * Access the analytics API.
     */
    @JvmStatic
    val Analytics: GarsavanAnalytics
        get() = try {
            analyticsInternal
        } catch (e: UninitializedPropertyAccessException) {
            throw IllegalStateException(
                "`GarsavanSdk.Analytics` cannot be accessed before initialization. " +
                        "Please call `GarsavanSdk.initialize()` first.", e)
        }

    /**
     * Get the internal GarsavanAdsInternal implementation from DependencyContainer.
     */
    // todo: check if can be called if ads is not initalized;
    private val adsInternal: GarsavanAdsInternal
        get() = DependencyContainer.garsavanAds

    /**
     * Get the analytics implementation from DependencyContainer.
     */
    private val analyticsInternal: GarsavanAnalytics
        get() = DependencyContainer.analytics

    @Volatile
    internal var smartFloors: GarsavanSmartFloors? = null


    /**
     * Initialize Garsavan SDK with Garsavan sepcific ad mediation settings.
     *
     * This initialization method allows configuring the Garsavan ad mediation
     * functionality. The MediationInfo object contains the necessary information
     * to enable and configure the ad mediation features.
     *
     * @param context Android context
     * @param initConfig GarsavanInitConfig struct containing the initialization config
     * @param callback A function that will be called when the initialization is finished
     * @param mediationInfo Optional Garsavan-specific ad mediation and floor settings
     */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context, initConfig: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo?, callback: GarsavanInitCallback?) {
        // Check for invalid parameters.
        checkInitParameters(initConfig.apiKey, initConfig.appId)

        // This runs on every call, before the in-progress and already-initialized checks.
        try {
            DependencyContainer.init(context, initConfig, mediationInfo)
        } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
            GarsavanLogger.error(
                TAG,
                "DependencyContainer.init failed: ${t::class.simpleName}: ${t.message}",
                t,
                forwardToFirebase = true,
            )
            // The caller receives the original throwable. No job is started and smartFloors is
            // left unchanged.
            throw t
        }

        // Ads API is only available when GarsavanMediationInfo object is provided
        if (mediationInfo == null) {
            // Analytics-only calls never start initJob or set smartFloors. The callback runs
            // synchronously on the caller's thread with null floors.
            GarsavanLogger.info(TAG, "SDK initialized in analytics-only mode (no mediationInfo provided)")
            val initResponse = GarsavanInitResponse(
                smartFloors = null, // No floors available for analytics-only
                internalUserId = initConfig.internalUserId
            )
            callback?.onInit(initResponse)
            return
        }

        // A call made while the first initialization is still running returns without invoking its
        // own callback. Only the first caller's callback is posted.
        if (initJob?.isActive == true) {
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        // smartFloors is also set by the failure path, so after a failed attempt later calls
        // return the forced-holdout floors instead of retrying. This callback runs synchronously
        // on the caller's thread.
        if (smartFloors != null) {
            GarsavanLogger.info(TAG, "SDK already initialized")
            val initResponse = GarsavanInitResponse(
                smartFloors = smartFloors!!,
                internalUserId = initConfig.internalUserId
            )
            callback?.onInit(initResponse)
            return
        }

        // The handler is created on the calling thread before launch, and the callback is posted
        // to it rather than run on sdkScope.
        val handler = AndroidHandler.createHandler()
        val timeProvider = DependencyContainer.timeProvider
        // This is captured before launch, so the latency includes coroutine scheduling, config
        // init and the ads join. For example, a start of 1000 and an end of 1450 gives 450 ms.
        val initializationStartTime = timeProvider.currentTimeMillis()

        // The coroutine runs outside the @Synchronized lock. Later calls are kept out only by the
        // in-progress check on initJob and by smartFloors being set, and the job sets smartFloors
        // before ads init finishes.
        initJob = DependencyContainer.sdkScope.launch {
            try {
                val result = initialize(initConfig, DependencyContainer.configRepository)

                smartFloors = GarsavanSmartFloors(
                    userGroup = result.initResponse.userGroup,
                    isForceHoldout = result.isForcedHoldout
                )
                val initResponse = GarsavanInitResponse(
                    smartFloors = smartFloors!!,
                    internalUserId = initConfig.internalUserId
                )

                // Initialize ads and wait for it to complete
                val adsJob = adsInternal.init(Result.success(result), initConfig.internalUserId)
                // Wait for ads initialization to complete
                adsJob.join()

                val initializationEndTime = DependencyContainer.timeProvider.currentTimeMillis()
                val initializationLatencyMs = initializationEndTime - initializationStartTime
                emitSdkInitializeCompletedEvent(Result.success(result), initializationLatencyMs)

                // Only call back on Main thread
                handler.post {
                    callback?.onInit(initResponse)
                }
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                // Any Exception still produces a callback, with forced-holdout floors, so a
                // non-null callback is always invoked once per started job.
                GarsavanLogger.error(TAG, "Unexpected error during initialization: ${e.message}", e)
                DependencyContainer.eventRepository.logSdkInitializeFailedEvent(e.message ?: "Unexpected error")
                val floors = GarsavanSmartFloors(
                    userGroup = GarsavanUserGroup.HOLDOUT,
                    isForceHoldout = true
                )
                smartFloors = floors
                handler.post {
                    callback?.onInit(
                        GarsavanInitResponse(
                            smartFloors = floors,
                            internalUserId = initConfig.internalUserId
                        )
                    )
                }
            }
        }
    }

    /**
     * Emits event after SDK initialization process had finished.
     * @param initializationLatencyMs - Initialization process time in milliseconds (from start to call back call)
     *
     */
    private suspend fun emitSdkInitializeCompletedEvent(result: Result<ConfigInitResult>, initializationLatencyMs: Long) {
        // The only caller passes Result.success, so onFailure is not reached from this file.
        result.fold(
            onSuccess = { initResult ->
                val initResponse: InitResponse = initResult.initResponse
                val mediationSettings: MediationSettings? = initResult.mediationSettings
                val initSettings: InitSettingsPayload? = mediationSettings?.let {
                    // initSettings stays null when there are no mediation settings. The per-format
                    // counts become an empty map when registeredAdUnits is null.
                    InitSettingsPayload(
                        autoRetryHighCpm = it.autoRetryHighCpm,
                        backToBackHighCpm = it.backToBackHighCpm,
                        maxAdUnitsRegistered = initResult.registeredAdUnits?.let { ads ->
                            mapOf(
                                "interstitial" to ads.interstitial.size,
                                "rewarded" to ads.rewarded.size,
                                "banner" to ads.banner.size,
                                "mrec" to ads.mrec.size,
                                "appOpen" to ads.appOpen.size
                            )
                        } ?: emptyMap()
                    )
                }
                DependencyContainer.eventRepository.logSdkInitializeCompletedEvent(
                    isHoldout = initResponse.userGroup == GarsavanUserGroup.HOLDOUT,
                    isSuccess = !initResult.usedCachedData && !initResult.isForcedHoldout,
                    settings = initSettings, storedDataTimestamp = if (initResult.usedCachedData) initResult.cacheTimestamp else null,
                    initializationLatencyMs = initializationLatencyMs
                )
            },
            onFailure = {
                DependencyContainer.eventRepository.logSdkInitializeCompletedEvent(
                    isHoldout = true,
                    isSuccess = false,
                    settings = null,
                    storedDataTimestamp = null,
                    initializationLatencyMs = initializationLatencyMs
                )
            }
        )
    }

    private suspend fun initialize(initConfig: GarsavanInitConfig, configRepository: ConfigRepository): ConfigInitResult {
        // The attempt is logged before configRepository.init, so it is recorded even when init
        // throws.
        DependencyContainer.eventRepository.logSdkInitializeAttemptEvent()
        // This is needed for mediation SDK to be initialized

        val result = configRepository.init()

        // Log actual initialized config
        val maskedApiKey = "${initConfig.apiKey.take(4)}${"*".repeat((initConfig.apiKey.length - 8).coerceAtLeast(0))}${initConfig.apiKey.takeLast(4)}"

        GarsavanLogger.info(
            TAG,
            """
        SDK initialized with:
          - API Key: $maskedApiKey
          - App ID: ${initConfig.appId}
          - Base Endpoint: ${DependencyContainer.baseEndpoint}
          - User Group: ${result.initResponse.userGroup}
          - Used Cached Data: ${result.usedCachedData}
        """.trimIndent()
        )

        return result
    }

    /**
     * Only empty strings are rejected; whitespace-only values pass. This runs before
     * DependencyContainer.init, so a rejected call sets nothing up.
     */
    private fun checkInitParameters(apiKey: String, appId: String) {
        if (apiKey.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
            throw IllegalArgumentException(
                "ApiKey must be set before initializing"
            )
        }

        if (appId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
            throw IllegalArgumentException(
                "AppId must be set before initializing"
            )
        }
    }
}
