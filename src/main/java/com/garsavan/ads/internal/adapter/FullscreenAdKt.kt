@file:JvmName("FullscreenAdKt")

package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdDto

// Extension to convert FullscreenAd to a GarsavanAd DTO
internal fun FullscreenAd.toGarsavanAd(): GarsavanAd = GarsavanAdDto(
    adUnitId = adUnitId,
    revenue = revenue,
    networkName = networkName,
    placementTag = placementTag,
    adFormat = adFormat,
    creativeId = creativeId,
    latencyMs = latency
)
