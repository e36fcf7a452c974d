package com.garsavan.ads

/**
 * The mediator the app uses and its SDK key.
 */
data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
) {
    enum class GarsavanMediationType(val mediatorName: String) {
        MAX("applovin_max"),
        LevelPlay("levelplay"),
    }
}
