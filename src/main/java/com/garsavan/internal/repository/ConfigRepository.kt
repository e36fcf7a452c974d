/*
 * Declares the contract for loading SDK configuration: init produces a ConfigInitResult, and a
 * strategy can be fetched for a request id and country code or refreshed.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings

interface ConfigRepository {
    val isInitSuccess: Boolean?
    val requestId: String
    val strategy: Strategy?
    val isHoldout: Boolean
    val mediationSettings: MediationSettings?
    val registeredAdUnits: AdUnitsRegistered?

    suspend fun init(): ConfigInitResult

    suspend fun fetchStrategy(requestId: String, countryCode: String): Result<Strategy>

    suspend fun refreshStrategy()

    companion object {
        // Upper bound for init in milliseconds: 30000 ms is 30 seconds.
        const val INIT_TIMEOUT_MS: Long = 30000

        const val STRATEGY_REFRESH_COOLDOWN_MS: Long = 120000 // 2 minutes
    }
}
