/*
 * Backs LocalStorage with a private SharedPreferences file; missing keys read as null.
 */
package com.garsavan.internal.storage

import android.content.Context

/**
 * [LocalStorage] on the SDK's own SharedPreferences file.
 */
internal class LocalStorageImpl(context: Context) : LocalStorage {
    private val prefs = context.getSharedPreferences("garsavan_sdk", Context.MODE_PRIVATE)

    override suspend fun getString(key: String): String? = prefs.getString(key, null)

    override suspend fun putString(key: String, value: String) {
        // commit writes synchronously, so the value is on disk when putString returns.
        prefs.edit().putString(key, value).commit()
    }
}
