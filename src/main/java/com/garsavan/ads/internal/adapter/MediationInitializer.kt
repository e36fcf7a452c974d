package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.StateFlow

/**
 * Initializes the mediation SDK and keeps the country it reports.
 */
internal interface MediationInitializer {
    /** True once the mediation SDK has been initialized. */
    val initializationState: StateFlow<Boolean>

    /** The country code known so far; empty when none is known. */
    val countryCode: String

    suspend fun initializeSdk(key: String, userId: String): Result<Unit>

    fun updateCountryCode(countryCode: String)
}
