package com.garsavan.internal.initialization

/**
 * The backend environments. The system property [ENDPOINT_PROPERTY], when set, points every
 * environment at another base endpoint (such as a local backend).
 */
internal enum class ProdOrDevEnvironment(private val host: String) {
    PROD("garsavan.com"),
    DEV("dev.garsavan.com");

    fun provide(appId: String): String =
        System.getProperty(ENDPOINT_PROPERTY) ?: "https://$appId.$host"

    companion object {
        const val ENDPOINT_PROPERTY = "garsavan.endpoint"
    }
}
