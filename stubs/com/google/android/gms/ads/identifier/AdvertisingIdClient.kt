// Stand-in for the Play services advertising id client (play-services-ads-identifier), which is not
// served here. It gives a random id made once per install and kept in the app's SharedPreferences,
// with limit-ad-tracking off.
package com.google.android.gms.ads.identifier

import android.content.Context

import java.util.UUID

object AdvertisingIdClient {
    private const val KEY = "advertising_id"

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    @Synchronized
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("advertising_id_client", Context.MODE_PRIVATE)
        val id = prefs.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).commit() }
        return Info(id, isLimitAdTrackingEnabled = false)
    }
}
