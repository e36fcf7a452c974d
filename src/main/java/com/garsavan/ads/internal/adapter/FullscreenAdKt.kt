@file:JvmName("FullscreenAdKt")

package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdDto
import com.garsavan.ads.GarsavanAdInternal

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
