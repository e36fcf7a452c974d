package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager

import kotlinx.coroutines.delay

/**
 * Network state from the ConnectivityManager's active network.
 */
internal class ConnectivityMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /**
     * Returns at once when online, else re-checks every second until online.
     */
    suspend fun awaitConnected() {
        while (!isOnline()) delay(1_000L)
    }
}
