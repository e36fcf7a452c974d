/*
 * Holds the outcome of config initialization: the init response, whether cached data was used and
 * when it was cached, and any settings, ad units or forced holdout.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse

data class ConfigInitResult(
    val initResponse: InitResponse,
    val usedCachedData: Boolean,
    val cacheTimestamp: Long?,
    val mediationSettings: MediationSettings? = null,
    val registeredAdUnits: AdUnitsRegistered? = null,
    val isForcedHoldout: Boolean = false
)
