package com.garsavan

/**
 * The public analytics API.
 */
interface GarsavanAnalytics {
    /**
     * Logs a custom event. Payload values are strings, numbers, booleans or null.
     */
    fun logEvent(eventName: String, customPayload: Map<String, Any?>? = null)

    /**
     * Logs an update of the user's state attributes.
     */
    fun updateUserState(userStateAttributes: Map<String, Any?>)
}
