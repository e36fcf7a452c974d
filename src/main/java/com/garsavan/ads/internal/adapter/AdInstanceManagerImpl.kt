/*
 * Creates, caches and loads fullscreen ads for one mediation type, building AppLovin MAX or
 * LevelPlay interstitial and rewarded instances from AdUnit configs. createOrGetAdInstance fills
 * two synchronized maps keyed by ad unit id, so later calls reuse the same instance.
 * startLoadingAd then loads one instance, logs the result and reports it through the caller's
 * tracking callback, and findHighestCpmAd ranks the ads that loaded. The auto-retry and
 * back-to-back id lists are read only when a MAX instance is first built, so they must be
 * configured before that instance is created.
 */
package com.garsavan.ads.internal.adapter

import android.content.Context
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.Collections
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AdInstanceManagerImpl(
    private val mediationType: GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val onCountryReceived: (countryCode: String) -> Unit,
    private val configRepository: ConfigRepository,
) : AdInstanceManager {

    /**
     * Keyed by adUnitId; the getters hand out these live maps, not copies.
     */
    private val interstitialInstances: MutableMap<String, FullscreenAd> =
        Collections.synchronizedMap(mutableMapOf<String, FullscreenAd>())
    private val rewardedInstances: MutableMap<String, FullscreenAd> =
        Collections.synchronizedMap(mutableMapOf<String, FullscreenAd>())
    
    @Volatile
    private var _interstitialAdUnitOrderList: List<String> = emptyList()
    @Volatile
    private var _rewardedAdUnitOrderList: List<String> = emptyList()

    /**
     * Ad unit ids whose MAX ads are built with auto-retry disabled; it grows through
     * configureApplovinAutoRetryForAdUnitIds.
     */
    @Volatile
    private var autoRetryDisabledAdUnitIds: List<String> = emptyList()

    @Volatile
    private var backToBackDisabledAdUnitIds: List<String> = emptyList()

    override fun getInterstitialInstances(): Map<String, FullscreenAd> = interstitialInstances
    override fun getRewardedInstances(): Map<String, FullscreenAd> = rewardedInstances
    override fun getInterstitialAdUnitOrderList(): List<String> = _interstitialAdUnitOrderList
    override fun getRewardedAdUnitOrderList(): List<String> = _rewardedAdUnitOrderList

    override fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>) {
        // Appends rather than replaces: each call builds a new list from the old one plus adUnits,
        // so earlier ids stay and duplicates are kept.
        autoRetryDisabledAdUnitIds += adUnits.toList()
    }

    override fun configureBackToBackForAdUnitIds(adUnits: List<String>) {
        backToBackDisabledAdUnitIds += adUnits.toList()
    }

    override fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String,
    ): List<FullscreenAd>? {
        // An empty list gives null, not an empty list, after a warning.
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(TAG, "No ad units provided for $loadingStrategy loading")
            return null
        }

        GarsavanLogger.info(TAG, "Loading for ${adFormatType} from placement format ${placementFormat}, has started (${loadingStrategy})")
        // Obtain override bid floor key.
        val overrideBidFloorKey = configRepository.mediationSettings?.overrideBidFloorKey
        // The result keeps the order of adUnits, and a repeated adUnitId maps to the same cached
        // instance. The override key, which is null when mediationSettings is null, is read once
        // per call.
        return adUnits.map { adUnit ->
            when (adFormatType) {
                GarsavanAdFormatType.INTER -> interstitialInstances.getOrPut(adUnit.adUnitId) {
                    createInterstitialAd(adUnit, overrideBidFloorKey)
                }

                GarsavanAdFormatType.REWARD -> rewardedInstances.getOrPut(adUnit.adUnitId) {
                    createRewardedAd(adUnit, overrideBidFloorKey)
                }

                // A banner or MREC unit throws partway through the map, so the whole call fails,
                // but instances already created for earlier units stay cached.
                GarsavanAdFormatType.BANNER,
                GarsavanAdFormatType.MREC ->
                    throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
    }

    /**
     * Only the MAX branch receives overrideBidFloorKey and the auto-retry and back-to-back flags;
     * LevelPlay instances get the context and the country callback instead.
     */
    private fun createInterstitialAd(adUnit: AdUnit, overrideBidFloorKey: String?): FullscreenAd {
        return when (mediationType) {
            GarsavanMediationType.MAX -> ApplovinInterstitialAd(
                adUnitId = adUnit.adUnitId,
                isAutoRetryDisabled = autoRetryDisabledAdUnitIds.contains(adUnit.adUnitId),
                isBackToBackDisabled = backToBackDisabledAdUnitIds.contains(adUnit.adUnitId),
                configBidFloor = adUnit.overrideBidFloor,
                overrideBidFloorKey = overrideBidFloorKey,
                initialBidFloor = adUnit.bidFloor,
                isFallbackAd = adUnit.isFallback
            )

            GarsavanMediationType.LevelPlay -> LevelPlayInterstitialAd(
                context = context,
                adUnitId = adUnit.adUnitId,
                initialBidFloor = adUnit.bidFloor,
                configBidFloor = adUnit.overrideBidFloor,
                isFallbackAd = adUnit.isFallback,
                onCountryReceived = onCountryReceived
            )
        }
    }

    /**
     * Mirrors createInterstitialAd for rewarded instances, with the same MAX-only flags.
     */
    private fun createRewardedAd(adUnit: AdUnit, overrideBidFloorKey: String?): FullscreenAd {
        return when (mediationType) {
            GarsavanMediationType.MAX -> ApplovinRewardedAd(
                adUnitId = adUnit.adUnitId,
                isAutoRetryDisabled = autoRetryDisabledAdUnitIds.contains(adUnit.adUnitId),
                isBackToBackDisabled = backToBackDisabledAdUnitIds.contains(adUnit.adUnitId),
                configBidFloor = adUnit.overrideBidFloor,
                overrideBidFloorKey = overrideBidFloorKey,
                initialBidFloor = adUnit.bidFloor,
                isFallbackAd = adUnit.isFallback
            )

            GarsavanMediationType.LevelPlay -> LevelPlayRewardedAd(
                context = context,
                adUnitId = adUnit.adUnitId,
                initialBidFloor = adUnit.bidFloor,
                configBidFloor = adUnit.overrideBidFloor,
                isFallbackAd = adUnit.isFallback,
                onCountryReceived = onCountryReceived
            )
        }
    }

    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?,
        ) -> Unit,
    ): FullscreenAd? {
        // Each load attempt gets a fresh id from uniqueIdGenerator, while requestId comes from the
        // caller.
        val adLoadId = uniqueIdGenerator()
        val isLoadSucceed = ad.loadAd(adLoadId = adLoadId, requestId = requestId)
        // The log shows overrideBidFloor when it is set, otherwise bidFloor.
        val bidFloorMsg = ad.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${ad.bidFloor}"
        if (isLoadSucceed) {
            val latencyFormatted = ad.latency?.toDuration(DurationUnit.MILLISECONDS)
            // revenue is per impression, so multiplying by 1000 gives CPM: 0.0025 becomes 2.5, and
            // a null revenue logs as null.
            val cpm = ad.revenue?.times(1000)
            GarsavanLogger.info(
                TAG,
                "Load success ($latencyFormatted) $adFormatType ad from placement format $placementFormatType " +
                        "with adUnitId: ${ad.adUnitId} ($bidFloorMsg), cpm: $cpm"
            )
            // Success reports a null error; the failure branch passes the same message it logs and
            // returns null.
            trackAdSequentialCall(ad, placementFormatType, isHoldout, null)
            return ad
        } else {
            val loadFailedMsg =
                "Load failed $adFormatType ad from placement format $placementFormatType " +
                        "with adUnitId: ${ad.adUnitId} ($bidFloorMsg). Reason: ${ad.loadErrorMsg}"
            GarsavanLogger.info(TAG, loadFailedMsg)
            trackAdSequentialCall(ad, placementFormatType, isHoldout, loadFailedMsg)
            return null
        }
    }

    override fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, loadedAds: List<FullscreenAd>): FullscreenAd? {
        if (loadedAds.isEmpty()) return null
        // Ads with a zero revenue are ranked by their bid floor instead
        val highestCpmAd: FullscreenAd? = loadedAds
            .maxByOrNull { (it.revenue ?: Double.MIN_VALUE).let { v -> if (v == 0.0) it.bidFloor / 1000 else v } }

        highestCpmAd?.let {
            GarsavanLogger.info(TAG, "Selected ad ${it.adUnitId} with revenue=${it.revenue} and bidFloor=${it.bidFloor}")
        }
        return highestCpmAd
    }

    companion object {
        private const val TAG = "AdInstanceManager"
    }
}
