/*
 * Contract for background trial loading per format. startLoading begins, and awaitLoadedAd
 * suspends until an ad exists, while getLoadedAd answers at once with an ad or null. onAdShown
 * reports use, and stopLoading and stopAll halt one format or every format.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

/**
 * Keeps trial ads of a format loaded in the background.
 */
internal interface LoadingStrategy {
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    )

    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean
    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?
    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd
    fun onAdShown(adFormatType: GarsavanAdFormatType)
    fun stopLoading(adFormatType: GarsavanAdFormatType)
    fun stopAll()
}
