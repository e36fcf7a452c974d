package com.garsavan

/**
 * The experiment group of the user; [isForceHoldout] is true when neither the backend nor a
 * cached response could decide it.
 */
data class GarsavanSmartFloors(
    val userGroup: GarsavanUserGroup,
    val isForceHoldout: Boolean,
)
