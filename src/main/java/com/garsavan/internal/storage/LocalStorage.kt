package com.garsavan.internal.storage

/**
 * Key-value storage that outlives the process (except [InMemoryLocalStorage]).
 */
interface LocalStorage {
    suspend fun getString(key: String): String?
    suspend fun putString(key: String, value: String)
}
