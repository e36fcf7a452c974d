package com.garsavan.internal.service

import com.garsavan.internal.backend.model.EnvironmentAttributes

/**
 * Supplies the environment attributes that every event carries.
 */
interface AttributesProvider {
    suspend fun get(): EnvironmentAttributes
    suspend fun refreshSession()
    suspend fun updateActivityTime()
}
