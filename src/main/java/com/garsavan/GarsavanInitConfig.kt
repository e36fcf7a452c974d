package com.garsavan

/**
 * Initialization config of the SDK.
 *
 * @param apiKey The API key of the app, sent with every backend call.
 * @param appId The app id in the Garsavan backend.
 * @param internalUserId The app's own id of the user.
 */
data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val internalUserId: String,
)
