/*
 * Serializable request and response shapes for the config backend: an init request carrying device
 * info, an init response with the holdout flag, registered ad units per format and per-mediation
 * options, and a strategy request and response listing ad units and an optional cooldown per
 * format. Fields with defaults decode to empty lists, null or true when the backend leaves them
 * out.
 */
package com.garsavan.internal.backend.model

import com.garsavan.ads.internal.model.AdUnit
import kotlinx.serialization.Serializable

@Serializable
data class ConfigDeviceInfo(
    val timezone: String,
    val language: String,
    val appVersion: String,
    val sdkVersion: String,
    val country: String,
    val os: String,
)

@Serializable
data class ConfigInitRequest(
    val userId: String,
    val device: ConfigDeviceInfo,
)

@Serializable
data class AdUnitsRegistered(
    val interstitial: List<String> = emptyList(),
    val rewarded: List<String> = emptyList(),
    val banner: List<String> = emptyList(),
    val mrec: List<String> = emptyList(),
    val appOpen: List<String> = emptyList(),
)

@Serializable
data class ApplovinConfig(
    val autoRetryHighCpm: Boolean = true,
    val backToBackHighCpm: Boolean = true,
    val overrideBidFloorKey: String? = null,
)

@Serializable
data class LevelPlayConfig(
    val autoRetryHighCpm: Boolean = true,
    val backToBackHighCpm: Boolean = true,
)

/**
 * inHoldout has no default, so a response without it fails to decode.
 */
@Serializable
data class ConfigInitResponse(
    val inHoldout: Boolean,
    val adUnitsRegistered: AdUnitsRegistered? = null,
    val applovin: ApplovinConfig? = null,
    val levelplay: LevelPlayConfig? = null,
)

@Serializable
data class FetchStrategyRequest(
    val userId: String,
    val requestId: String,
    val device: ConfigDeviceInfo,
)

@Serializable
data class FormatStrategy(
    val adUnits: List<AdUnit> = emptyList(),
    val cooldownSeconds: Int? = null,
)

@Serializable
data class FetchStrategyResponse(
    val interstitial: FormatStrategy? = null,
    val rewarded: FormatStrategy? = null,
) {
    /**
     * An absent format and an empty list both count as none; for example, a null interstitial with
     * an empty rewarded list gives false.
     */
    fun hasAdUnits(): Boolean = !interstitial?.adUnits.isNullOrEmpty() || !rewarded?.adUnits.isNullOrEmpty()
}

/**
 * Mediation settings from the init response; [overrideBidFloorKey] is set for MAX only.
 */
@Serializable
data class MediationSettings(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val overrideBidFloorKey: String? = null,
)

@Serializable
data class InitSettingsPayload(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val maxAdUnitsRegistered: Map<String, Int>,
)
