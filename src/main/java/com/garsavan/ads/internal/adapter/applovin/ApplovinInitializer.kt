/*
 * Starts the AppLovin SDK: sets the user id, suspends until the initialize callback delivers the
 * SDK configuration, records its country code and then sets initializationState to true. Any
 * exception is logged and returned as a failed Result, while coroutine cancellation is rethrown so
 * the caller's scope still cancels.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class ApplovinInitializer(
    private val applovinSdkProvider: () -> AppLovinSdk,
) : MediationInitializer {
    override val initializationState = MutableStateFlow(false)

    @Volatile
    override var countryCode: String = ""
        private set

    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> = try {
        val sdk = applovinSdkProvider()
        // Set before initialize so the SDK starts with this user.
        sdk.settings.userIdentifier = userId
        val configuration = suspendCancellableCoroutine { continuation ->
            sdk.initialize(AppLovinSdkInitializationConfiguration.builder(key).build()) { continuation.resume(it) }
        }
        // Stored before the state flips, so a collector woken by true reads the new country.
        countryCode = configuration.countryCode
        initializationState.value = true
        GarsavanLogger.info(TAG, "AppLovin SDK initialized, country: $countryCode")
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "AppLovin SDK initialization failed", e)
        Result.failure(e)
    }

    override fun updateCountryCode(countryCode: String) {
        this.countryCode = countryCode
    }

    companion object {
        private const val TAG = "ApplovinInitializer"
    }
}
