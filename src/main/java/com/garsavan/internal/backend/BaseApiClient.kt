/*
 * Gives backend clients one Ktor client whose JSON content negotiation uses the same Json as
 * manual encoding.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/**
 * The HTTP client, JSON setup and error handling that the backend clients share.
 */
internal abstract class BaseApiClient(engine: HttpClientEngine) {

    /**
     * Unknown response keys are skipped, defaults are written, and null properties are left out of
     * output rather than written as null.
     */
    protected val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    protected val client = HttpClient(engine) {
        install(ContentNegotiation) { json(this@BaseApiClient.json) }
    }

    protected val contentType = ContentType.Application.Json

    /**
     * Logs, then returns the failure typed for the caller.
     */
    protected fun <T> handleApiException(e: Exception, tag: String): Result<T> {
        GarsavanLogger.error(tag, "API call failed: ${e.message}", e)
        return Result.failure(e)
    }
}
