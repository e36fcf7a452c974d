/*
 * Declares the contract for caching interstitial and rewarded FullscreenAd instances by ad unit
 * id, loading one instance at a time while reporting each outcome to a tracking callback, and
 * choosing the best loaded ad by CPM.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

/**
 * Manages the lifecycle of ad instances, including creation, storage, and retrieval.
 */
internal interface AdInstanceManager {
    fun getInterstitialInstances(): Map<String, FullscreenAd>
    fun getRewardedInstances(): Map<String, FullscreenAd>
    fun getInterstitialAdUnitOrderList(): List<String>
    fun getRewardedAdUnitOrderList(): List<String>

    /**
     * In AdInstanceManagerImpl these ids, like those passed to configureBackToBackForAdUnitIds,
     * only affect instances created after the call, since they are read when an instance is built.
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)
    fun configureBackToBackForAdUnitIds(adUnits: List<String>)

    /**
     * Returns instances in the same order as adUnits, or null when adUnits is empty.
     */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String,
    ): List<FullscreenAd>?

    suspend fun startLoadingAd(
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
    ): FullscreenAd?

    fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, loadedAds: List<FullscreenAd>): FullscreenAd?
}
