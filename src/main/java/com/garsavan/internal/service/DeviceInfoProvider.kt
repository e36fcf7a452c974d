/*
 * Builds the attributes every event carries from Build constants, the default locale, the
 * telephony country, the app's package info, the current session and the cached advertising id.
 * Each get asks SessionManager for the session, which can start a new one. It can also suspend
 * while the advertising id is still being fetched. The session methods pass straight through to
 * SessionManager.
 */
package com.garsavan.internal.service

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import com.garsavan.internal.backend.model.EnvironmentAttributes

import java.util.Locale

/**
 * Device, app, session and advertising id attributes for events.
 */
internal class DeviceInfoProvider(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val cachedGaidProvider: CachedGaidProvider,
) : AttributesProvider {

    override suspend fun get(): EnvironmentAttributes {
        val session = sessionManager.getSession()
        return EnvironmentAttributes(
            deviceManufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            appVersion = getAppVersion(),
            language = Locale.getDefault().language,
            country = getCountry(),
            sessionId = session.id,
            sessionStartTime = session.startTime,
            advertisingId = cachedGaidProvider.get(),
        )
    }

    override suspend fun refreshSession() = sessionManager.refreshSession()

    override suspend fun updateActivityTime() = sessionManager.updateActivityTime()

    /**
     * The network's country, else the SIM's, else the locale's; upper case, null when blank.
     */
    fun getCountry(): String? {
        // A missing service gives null here, and the country then falls back to the locale.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val country = telephony?.networkCountryIso?.takeIf { it.isNotBlank() }
            ?: telephony?.simCountryIso?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country
        // For example, a network ISO of "fr" gives "FR"; if every source is empty, the blank
        // result becomes null.
        return country.uppercase(Locale.ROOT).takeIf { it.isNotBlank() }
    }

    /**
     * versionName may itself be null; an unknown package also gives null.
     */
    private fun getAppVersion(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
