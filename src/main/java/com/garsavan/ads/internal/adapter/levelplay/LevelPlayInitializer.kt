/*
 * Starts the LevelPlay SDK with the app key and user id and suspends until the init listener
 * answers: success sets initializationState to true, failure is logged and returned as a failed
 * Result. Initialization never sets the country code; it starts from countryProvider and changes
 * only through updateCountryCode.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class LevelPlayInitializer(
    private val context: Context,
    countryProvider: () -> String,
) : MediationInitializer {
    override val initializationState = MutableStateFlow(false)

    /**
     * Read once, at construction; later values of countryProvider are not seen.
     */
    @Volatile
    override var countryCode: String = countryProvider()
        private set

    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> =
        suspendCancellableCoroutine { continuation ->
            val request = LevelPlayInitRequest.Builder(key).withUserId(userId).build()
            LevelPlay.init(context, request, object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    // Set before resuming, so the caller sees true as soon as initializeSdk
                    // returns success.
                    initializationState.value = true
                    continuation.resume(Result.success(Unit))
                }

                override fun onInitFailed(error: LevelPlayInitError) {
                    GarsavanLogger.error(TAG, "LevelPlay init failed: ${error.errorMessage}")
                    // Wrapped in IllegalStateException so callers get a Throwable carrying the
                    // SDK's message.
                    continuation.resume(Result.failure(IllegalStateException(error.errorMessage)))
                }
            })
        }

    override fun updateCountryCode(countryCode: String) {
        this.countryCode = countryCode
    }

    companion object {
        private const val TAG = "LevelPlayInitializer"
    }
}
