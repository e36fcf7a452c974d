/*
 * Defines the read-only ad data that app callbacks receive, and [GarsavanAdDto], a plain value
 * holder implementing it.
 */
package com.garsavan.ads

/**
 * A loaded or shown ad as the app sees it.
 */
interface GarsavanAd {
    val adUnitId: String
    val revenue: Double?
    val networkName: String?
    val placementTag: String?
    val adFormat: String
    val creativeId: String?
    val latencyMs: Long?
}

/**
 * A data class, so two instances are equal when all seven fields match.
 */
data class GarsavanAdDto(
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    override val placementTag: String?,
    override val adFormat: String,
    override val creativeId: String?,
    override val latencyMs: Long?,
) : GarsavanAd
