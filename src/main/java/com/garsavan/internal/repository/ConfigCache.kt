/*
 * Keeps the last config init response, an optional strategy response and its request id as one
 * JSON string under a fixed storage key. Each save is stamped with the time from TimeProvider. get
 * decodes the string back and returns null both when nothing is stored and when the text cannot be
 * decoded, so callers treat both cases alike.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal data class CachedData(
    val timestamp: Long,
    val initResponse: ConfigInitResponse,
    val strategyResponse: FetchStrategyResponse? = null,
    val strategyRequestId: String? = null,
)

/**
 * The last init response (and strategy) in [storage] as JSON, with the time it was saved.
 */
internal class ConfigCache(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
) {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun get(): CachedData? {
        val text = storage.getString(KEY) ?: return null
        return try {
            json.decodeFromString(CachedData.serializer(), text)
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Unreadable config cache: ${e.message}")
            null
        }
    }

    suspend fun save(
        initResponse: ConfigInitResponse,
        strategyResponse: FetchStrategyResponse? = null,
        requestId: String? = null,
    ) {
        // Each save replaces the whole entry, so saving without a strategy drops any strategy
        // saved earlier; the timestamp is the save time.
        val data = CachedData(timeProvider.currentTimeMillis(), initResponse, strategyResponse, requestId)
        storage.putString(KEY, json.encodeToString(CachedData.serializer(), data))
    }

    companion object {
        private const val TAG = "ConfigCache"
        private const val KEY = "config_cache"
    }
}
