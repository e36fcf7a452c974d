// Stand-in for the AppLovin MAX SDK class AppLovinSdk.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()

    @Volatile
    var isInitialized = false
        private set

    /** Succeeds after a post to the main looper, with the country of the default locale. */
    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post {
            isInitialized = true
            listener.onSdkInitialized(AppLovinSdkConfiguration(Locale.getDefault().country))
        }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        /** The extra parameter whose value a load takes as its bid floor (CPM). */
        const val BID_FLOOR_KEY = "jC7Fp"

        /** Ad unit ids whose loads fail with "No Fill"; only tests or runs fill it. */
        @JvmField
        val noFillAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

        private val instance by lazy { AppLovinSdk() }

        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
