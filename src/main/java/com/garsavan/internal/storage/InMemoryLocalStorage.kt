package com.garsavan.internal.storage

import java.util.concurrent.ConcurrentHashMap

/**
 * Non-persistent storage, used when the persistent one cannot be created.
 */
class InMemoryLocalStorage : LocalStorage {
    private val values = ConcurrentHashMap<String, String>()

    override suspend fun getString(key: String): String? = values[key]

    override suspend fun putString(key: String, value: String) {
        values[key] = value
    }
}
