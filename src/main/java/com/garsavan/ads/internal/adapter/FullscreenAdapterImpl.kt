/*
 * Maps interstitial and rewarded calls onto two sources. One is the loading strategy, which hands
 * back a ready trial ad; the other is the ad instance manager, which keeps instances in maps keyed
 * by ad unit id. Show, readiness and the extra-parameter setters all go through the same lookup
 * helpers. notifyShown tells the strategy its trial ad was used.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.repository.ConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Holdout ads are loaded and shown by the publisher's ad unit id; trial ads come from the
 * loading strategy.
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val loadingStrategy: LoadingStrategy,
) : FullscreenAdapter {

    override suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    ): FullscreenAd {
        // Starting and waiting are separate calls: the strategy begins loading, then this suspends
        // until the strategy has an ad of this format to return.
        loadingStrategy.startLoading(adFormatType, publisherAdUnitId, trackAdSequentialCall)
        return loadingStrategy.awaitLoadedAd(adFormatType)
    }

    override suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    ): Result<GarsavanAdInternal> {
        // Only the first instance returned for the single unit is used; a null result fails at
        // once with the shared no-ad exception, before any load is requested.
        val ad = adInstanceManager.createOrGetAdInstance(listOf(adUnit), adFormatType, adFormatType, "holdout")?.first()
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)
        val loadedAd = adInstanceManager.startLoadingAd(adFormatType, adFormatType, ad, true, requestId, trackAdSequentialCall)
        // A null loaded ad becomes a failure carrying the instance's own load error, or "Load
        // failed" when it recorded none.
        return loadedAd?.let { Result.success(it) } ?: Result.failure(Exception(ad.loadErrorMsg ?: "Load failed"))
    }

    override fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
    ): Flow<ShowEvent> {
        val ad = findAd(adFormatType, adUnitId)
        // A missing ad and an ad that isn't ready both return a one-event flow. The placeholder ad
        // stands in when there is no instance, so collectors still receive a Failed event carrying
        // an ad.
        if (ad?.isReady != true) {
            return flowOf(ShowEvent.Failed(ad ?: GarsavanAdInternal.createEmptyGarsavanAd(), FullscreenAdapter.noAdAvailableException.message!!))
        }
        return ad.showAd(activity, placementId, customData)
    }

    override fun notifyShown(adFormatType: GarsavanAdFormatType) {
        loadingStrategy.onAdShown(adFormatType)
    }

    override fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean =
        findAd(adFormatType, adUnitId)?.isReady == true

    override fun configureMediationSettings(mediationSettings: MediationSettings?, registeredAdUnits: AdUnitsRegistered?) {
        // Without both the settings and the registered units, nothing is changed.
        if (mediationSettings == null || registeredAdUnits == null) return
        // Both fullscreen lists are merged; for example, one interstitial and one rewarded id give
        // two ids. A setting that is false switches that mediator feature off for all of them.
        val adUnitIds = registeredAdUnits.interstitial + registeredAdUnits.rewarded
        if (!mediationSettings.autoRetryHighCpm) adInstanceManager.configureApplovinAutoRetryForAdUnitIds(adUnitIds)
        if (!mediationSettings.backToBackHighCpm) adInstanceManager.configureBackToBackForAdUnitIds(adUnitIds)
    }

    override fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) {
        // When the manager returns null, the call does nothing.
        instanceFor(adFormatType, adUnitId)?.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) {
        instanceFor(adFormatType, adUnitId)?.setLocalExtraParameter(key, value)
    }

    // A null ad unit id asks for the trial ad that the loading strategy holds.
    private fun findAd(adFormatType: GarsavanAdFormatType, adUnitId: String?): FullscreenAd? = when {
        adUnitId == null -> loadingStrategy.getLoadedAd(adFormatType)
        // Any format other than REWARD, including BANNER or MREC, is looked up among the
        // interstitial instances.
        adFormatType == GarsavanAdFormatType.REWARD -> adInstanceManager.getRewardedInstances()[adUnitId]
        else -> adInstanceManager.getInterstitialInstances()[adUnitId]
    }

    // Extra parameters may be set before the first load, so the instance is created when missing.
    private fun instanceFor(adFormatType: GarsavanAdFormatType, adUnitId: String): FullscreenAd? =
        adInstanceManager.createOrGetAdInstance(listOf(AdUnit(adUnitId)), adFormatType, adFormatType, "extra parameters")?.first()
}
