/*
 * Extends the public ad with the request and load ids that SDK events carry, and maps [latency]
 * onto the public latencyMs. [GarsavanAdInternalDto] stores values under its own field names and
 * exposes them through the public getters.
 */
package com.garsavan.ads

/**
 * An ad with the ids that the SDK's events carry.
 */
internal interface GarsavanAdInternal : GarsavanAd {
    val requestId: String
    val adLoadId: String
    val latency: Long?
    override val latencyMs: Long?
        get() = latency

    /**
     * The empty ad has blank ids and ad type and null for everything else; the adapter uses it in
     * a Failed show event when no instance exists.
     */
    companion object {
        /**
         * A placeholder for callbacks that have no real ad.
         */
        fun createEmptyGarsavanAd(): GarsavanAdInternal = GarsavanAdInternalDto(
            requestId = "",
            adLoadId = "",
            adUnitId = "",
            revenue = null,
            adNetwork = null,
            placement = null,
            adType = "",
            creativeId = null,
            mediatorName = null,
        )
    }
}

internal data class GarsavanAdInternalDto(
    override val requestId: String,
    override val adLoadId: String,
    override val adUnitId: String,
    override val revenue: Double?,
    val adNetwork: String?,
    val placement: String?,
    val adType: String,
    override val creativeId: String?,
    val mediatorName: String?,
    override val latency: Long? = null,
) : GarsavanAdInternal {
    override val networkName: String? get() = adNetwork
    override val placementTag: String? get() = placement
    override val adFormat: String get() = adType
}
