package com.garsavan.ads.internal.model

import kotlinx.serialization.Serializable

/**
 * An ad unit with its floors; [overrideBidFloor] is sent to the mediator in place of [bidFloor].
 */
@Serializable
data class AdUnit(
    val adUnitId: String,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val isFallback: Boolean = false,
    val inCooldownGroup: Boolean = false,
)
