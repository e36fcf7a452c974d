package com.garsavan.internal.initialization

/**
 * The backend environment. The system property [ENDPOINT_PROPERTY], when set, points it at another
 * base endpoint (such as a local backend).
 */
internal enum class ProdOrDevEnvironment {
    PROD;

    fun provide(appId: String): String = System.getProperty(ENDPOINT_PROPERTY) ?: "https://$appId.garsavan.com"

    companion object {
        const val ENDPOINT_PROPERTY = "garsavan.endpoint"
    }
}
