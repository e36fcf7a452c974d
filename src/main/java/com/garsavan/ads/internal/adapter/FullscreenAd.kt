/*
 * Defines the fullscreen ad instance that the manager caches, loads and ranks, and converts any
 * GarsavanAdInternal into the public GarsavanAd DTO by copying its fields.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdDto
import com.garsavan.ads.GarsavanAdInternal
import kotlinx.coroutines.flow.SharedFlow

/**
 * Interface for fullscreen ads (interstitial, rewarded).
 */
internal interface FullscreenAd : GarsavanAdInternal {
    /**
     * Mutable; findHighestCpmAd uses bidFloor / 1000 for zero revenue, and the load log prefers
     * overrideBidFloor when it is non-null.
     */
    var bidFloor: Double
    val overrideBidFloor: Double?
    val isFallback: Boolean
    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?)
    fun setExtraParameter(key: String, value: String?)
    fun setLocalExtraParameter(key: String, value: Any?)
    /**
     * Returns true on success; on false, loadErrorMsg is what the load-failure log reports.
     */
    suspend fun loadAd(adLoadId: String, requestId: String): Boolean
    fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent>
    fun destroy()
    val isReady: Boolean
    val loadErrorMsg: String?
    val showErrorMsg: String?
}

// Extension to convert a FullscreenAd, or any other GarsavanAdInternal, to a GarsavanAd DTO
internal fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd = GarsavanAdDto(
    adUnitId = adUnitId,
    revenue = revenue,
    networkName = networkName,
    placementTag = placementTag,
    adFormat = adFormat,
    creativeId = creativeId,
    latencyMs = latency
)
