package com.garsavan.internal.service

import android.content.Context

import com.garsavan.internal.util.GarsavanLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the advertising id (blocking; call off the main thread). Null when limit-ad-tracking is on
 * or the read fails.
 */
internal class DefaultGaidProvider(private val context: Context) {

    fun get(): String? = try {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        if (info.isLimitAdTrackingEnabled) null else info.id
    } catch (e: Exception) {
        GarsavanLogger.warn(TAG, "Advertising id unavailable: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "GaidProvider"
    }
}
