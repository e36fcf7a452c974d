package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Defines the core operations for fullscreen ad formats (interstitial and rewarded),
 * covering trial and holdout loading, showing, readiness checks and extra parameters.
 */
internal interface FullscreenAdapter {
    /**
     * Loads a trial ad.
     */
    suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit,
    ): FullscreenAd

    /**
     * Loads a holdout ad.
     */
    suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit
    ): Result<GarsavanAdInternal>

    /**
     * Shows the loaded ad in an activity and returns an event flow.
     */
    fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): Flow<ShowEvent>

    fun notifyShown(adFormatType: GarsavanAdFormatType)

    /**
     * Checks if an ad is ready to be shown.
     */
    fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean

    /**
     * Both arguments may be null.
     */
    fun configureMediationSettings(
        mediationSettings: MediationSettings?,
        registeredAdUnits: AdUnitsRegistered?
    )

    fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)
    fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    companion object {
        // A single shared instance, so every caller gets the same object and identity checks work.
        // Its stack trace always points to where it was first created.
        val noAdAvailableException = Exception("No ad available")
        // With no replay and no buffer, values emitted while nobody collects are lost, and new
        // collectors see no earlier value. emit suspends until every current collector has taken
        // the value.
        val IsAdShowingFlow = MutableSharedFlow<Boolean>(replay = 0, extraBufferCapacity = 0)
    }
}
