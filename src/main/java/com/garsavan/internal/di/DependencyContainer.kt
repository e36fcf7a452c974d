package com.garsavan.internal.di

import android.app.Activity
import android.content.Context

import androidx.lifecycle.ProcessLifecycleOwner

import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.GarsavanLogger

import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Singleton dependency container for SDK components.
 *
 * Lazily declared components are created only when first accessed.
 *
 * Supports two-phase initialization:
 * - `init(context, config, null)` — analytics only
 * - `init(context, config, mediationInfo)` — full mode with ads
 */
internal object DependencyContainer {

    private const val TAG = "DependencyContainer"

    // Coroutine scope for SDK background work (event sending).
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    // Separate coroutine scope for ad operations (init, loading, retry).
    val adsScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }

    /**
     * Application lifecycle observer, bound to the [ProcessLifecycleOwner] lifecycle.
     */
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        // The first access happens in init, when eventsApiClient takes it as its barrier.
        ApplicationLifecycleObserver(sdkScope, ProcessLifecycleOwner.get().lifecycle)
    }

    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }

    // Provides the AppLovin SDK instance for the application context
    private val applovinSdkProvider: () -> AppLovinSdk = {
        AppLovinSdk.getInstance(context)
    }

    // Lazy AppLovin initializer
    val applovinInitializer: ApplovinInitializer by lazy {
        // applovinSdkProvider reads the lateinit `context`. Calling it before init has run throws
        // UninitializedPropertyAccessException.
        ApplovinInitializer(applovinSdkProvider)
    }

    // Unique id generator
    val uniqueIdGenerator: UniqueIdGenerator by lazy {
        UniqueIdGenerator()
    }

    // Garsavan privacy settings
    val privacySettings: GarsavanPrivacySettings by lazy {
        PrivacySettings()
    }

    // Services
    lateinit var storage: LocalStorage; private set
    lateinit var sessionManager: SessionManager; private set
    lateinit var deviceInfoProvider: DeviceInfoProvider; private set
    lateinit var connectivityMonitor: ConnectivityMonitor; private set

    // Backend clients
    lateinit var eventsApiClient: EventsApiClient; private set
    lateinit var configApiClient: ConfigApiClient; private set

    // Repositories
    lateinit var eventRepository: EventRepository; private set
    lateinit var configRepository: ConfigRepository; private set

    // Lifecycle
    private var isInitialized = false
    private var isAdsInitialized = false
    private var storedConfig: GarsavanInitConfig? = null

    // Base endpoint for the chosen environment
    lateinit var baseEndpoint: String; private set

    // Android context
    lateinit var context: Context; private set

    // Supplies the current foreground activity, if any
    var currentActivityProvider: (() -> Activity?)? = null

    // Analytics instance
    lateinit var analytics: GarsavanAnalytics

    // Shared ads infrastructure
    lateinit var fullscreenAdapter: FullscreenAdapter; private set
    /**
     * configApiClient, configRepository and the ads properties are assigned only in
     * initializeAdsComponents. After an analytics-only init, reading them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediationInitializer: MediationInitializer; private set

    // AppLovin mediation functions
    lateinit var applovinFunctions: GarsavanApplovinFunctions

    // Ads entry point
    lateinit var garsavanAds: GarsavanAdsInternal

    // Ad format-specific loaders
    lateinit var interstitialAdLoader: FullscreenAdLoader; private set
    lateinit var rewardedAdLoader: FullscreenAdLoader; private set

    /**
     * Initialize the dependency container with the Android context and config.
     *
     * Must be called once during app initialization before accessing any other components.
     *
     * Thread-safety: This method is `synchronized` to guarantee safe publication of the
     * fully-initialized object graph. Initialization is single-shot — a second call is a
     * no-op (keeping the original configuration) apart from the init-mode upgrade path if
     * ads weren't initialized the first time.
     *
     * NOTE: Uses a separate fallback for SessionManager in case its construction fails.
     *
     * @param context Android application or activity context
     * @param config SDK configuration from developer
     * @param mediationInfo Mediation provider info; null for analytics-only init
     */
    @Synchronized
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo? = null,
    ) {
        // Guard against double initialization - return early if already initialized
        if (isInitialized) {
            // The two configs are compared with equals. A mismatch is only logged, and the
            // original config stays in force.
            if (storedConfig != config) {
                GarsavanLogger.error(
                    TAG,
                    "init called with a different GarsavanInitConfig than the original; keeping the original config",
                )
            }
            // Re-init fallback: if already initialized analytics-only and mediationInfo
            // is provided, upgrade to full mode with ads.
            val cfg = storedConfig
            // The upgrade path runs only when ads were never set up and a config was stored. It
            // reuses the stored config, so any config passed in this call is ignored here too.
            if (mediationInfo != null && !isAdsInitialized && cfg != null) {
                GarsavanLogger.info(TAG, "Upgrading from analytics-only to full mode with ads")
                initializeAdsComponents(cfg, mediationInfo)
                // Set only after initializeAdsComponents returns. If it throws, the flag stays
                // false and a later call with mediationInfo retries the upgrade.
                isAdsInitialized = true
            }
            return
        }

        this.storedConfig = config
        // Only the application context is kept, so the container never holds onto an Activity.
        this.context = context.applicationContext

        // The endpoint is always the PROD environment, derived from appId.
        baseEndpoint = ProdOrDevEnvironment.PROD.provide(config.appId)

        // Initialize core services
        connectivityMonitor = ConnectivityMonitor(this.context)
        // Fall back to in-memory storage if LocalStorageImpl construction fails
        storage = try {
            // If LocalStorageImpl construction throws an Exception, the SDK continues with
            // non-persistent storage. Errors are not caught.
            LocalStorageImpl(this.context)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "DataStore init failed, falling back to in-memory storage", e)
            InMemoryLocalStorage()
        }

        // The fallback uses its own InMemoryLocalStorage, not `storage`, so session state is then
        // kept apart from other stored data and is lost on restart.
        sessionManager = try {
            SessionManager(storage, timeProvider)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "SessionManager init failed, falling back to defaults", e)
            SessionManager(InMemoryLocalStorage(), timeProvider)
        }

        // Initialize backend clients

        eventsApiClient = EventsApiClient(
            scope = sdkScope,
            apiKey = config.apiKey,
            baseEndpoint = baseEndpoint,
            timeProvider = timeProvider,
            barrier = applicationLifecycleObserver,
            storage = storage,
            connectivityMonitor = connectivityMonitor,
        )

        deviceInfoProvider = DeviceInfoProvider(
            context = this.context,
            sessionManager = sessionManager,
            cachedGaidProvider = CachedGaidProvider(DefaultGaidProvider(this.context), sdkScope),
        )

        // The same version literal is also passed to ConfigRepositoryImpl, so change both
        // together.
        eventRepository = EventRepository(
            eventsApiClient = eventsApiClient,
            appId = config.appId,
            timeProvider = timeProvider,
            userId = config.internalUserId,
            version = "2.4.0",
            attributesProvider = deviceInfoProvider,
        )

        // Create GarsavanAnalytics instance
        analytics = AnalyticsImpl(
            scope = sdkScope,
            eventRepository = eventRepository,
        )

        // Marking the container initialized without setting isAdsInitialized leaves room for a
        // later init call with mediationInfo to upgrade to full mode.
        if (mediationInfo == null) {
            // Analytics-only init — skip ads components
            isInitialized = true
            return
        }

        // Full ads-mode init
        initializeAdsComponents(config, mediationInfo)

        isAdsInitialized = true

        // Both flags are set only after the ads components are built. If initializeAdsComponents
        // throws, isInitialized stays false and the next init call reruns the whole sequence.
        isInitialized = true
    }

    /**
     * Initialize components for full ad-mode.
     * Called when mediationInfo is provided at init() or upgraded from analytics-only.
     */
    private fun initializeAdsComponents(config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo) {
        // The mediator name is read once and shared by both ad loaders.
        val mediatorName = mediationInfo.mediationType.mediatorName

        // Initialize config API client
        configApiClient = ConfigApiClient(
            apiKey = config.apiKey,
            appId = config.appId,
            baseEndpoint = baseEndpoint,
        )

        // Initialize config repository
        val configCache = ConfigCache(storage, timeProvider)

        // countryCodeProvider reads mediationInitializer, which is assigned further down. The
        // lambda is safe only as long as ConfigRepositoryImpl does not invoke it during
        // construction.
        configRepository = ConfigRepositoryImpl(
            configApiClient = configApiClient,
            cacheManager = configCache,
            mediationType = mediationInfo.mediationType,
            userId = config.internalUserId,
            version = "2.4.0",
            timeZone = TimeZone.getDefault(),
            locale = Locale.getDefault(),
            timeProvider = timeProvider,
            deviceInfoProvider = deviceInfoProvider,
            isNetworkAvailable = { connectivityMonitor.isOnline() },
            countryCodeProvider = { mediationInitializer.countryCode },
            uniqueIdGenerator = { uniqueIdGenerator.invoke() },
        )

        applovinFunctions = ApplovinFunctions(
            context = context,
            applovinSdkProvider = applovinSdkProvider,
            mediationInfo = mediationInfo,
            currentActivityProvider = { currentActivityProvider?.invoke() },
        )

        // Initialize mediation initializer
        mediationInitializer = when (mediationInfo.mediationType) {
            // MAX reuses the lazy applovinInitializer singleton, so the container and ads share
            // one instance.
            GarsavanMediationInfo.GarsavanMediationType.MAX -> applovinInitializer
            // LevelPlay gets a fresh initializer on each ads init. A missing country is passed on
            // as an empty string.
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayInitializer(context, { deviceInfoProvider.getCountry() ?: "" })
        }

        // Initialize adapter with injectable AdInstanceManager

        val adInstanceManager = AdInstanceManagerImpl(
            mediationType = mediationInfo.mediationType,
            context = context,
            uniqueIdGenerator = uniqueIdGenerator,
            onCountryReceived = { mediationInitializer.updateCountryCode(it) },
            configRepository = configRepository,
        )

        // The loading strategy and the adapter must share this single adInstanceManager so that
        // both act on the same ad instances.
        val loadingStrategy = ContinuousLoadingStrategy(
            scope = adsScope,
            adInstanceManager = adInstanceManager,
            configRepository = configRepository,
            connectivityMonitor = connectivityMonitor,
        )

        fullscreenAdapter = FullscreenAdapterImpl(
            scope = adsScope,
            configRepository = configRepository,
            adInstanceManager = adInstanceManager,
            loadingStrategy = loadingStrategy,
        )

        // Create product-specific ad loaders
        interstitialAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.INTER,
            mediatorCountryCodeProvider = { mediationInitializer.countryCode },
            mediatorName = mediatorName,
            configRepository = configRepository,
        )

        // The rewarded loader shares the adapter, scope and repositories with the interstitial
        // loader. Only adFormat differs.
        rewardedAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.REWARD,
            mediatorCountryCodeProvider = { mediationInitializer.countryCode },
            mediatorName = mediatorName,
            configRepository = configRepository,
        )

        // Ad work runs on adsScope rather than sdkScope, so ad coroutines and event sending are
        // kept in separate scopes.
        garsavanAds = GarsavanAdsImpl(
            context = context,
            Max = applovinFunctions,
            scope = adsScope,
            eventRepository = eventRepository,
            mediationInitializer = mediationInitializer,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository,
            mediationInfo = mediationInfo,
        )
    }
}
