package com.garsavan

/**
 * Result of the SDK initialization. [smartFloors] is null in analytics-only mode.
 */
data class GarsavanInitResponse(
    val smartFloors: GarsavanSmartFloors?,
    val internalUserId: String,
)
