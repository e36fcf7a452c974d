/*
 * Sends the Init and Fetch Strategy config calls as POST requests to URLs scoped to one app, and
 * turns each reply into a Result. Both methods follow the same path: switch to an IO dispatcher,
 * post with the API key header, and return a failure for a non-success status. Otherwise they
 * decode the body text into the matching response type. The HTTP client, content type, JSON
 * decoder and exception handler come from BaseApiClient, which is built over the given engine.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

/**
 * HTTP client for the config APIs.
 * Handles Init and Fetch Strategy.
 */
internal class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
    engine: HttpClientEngine = OkHttp.create()
) : BaseApiClient(engine) {

    companion object {
        private const val TAG = "ConfigApiClient"
        internal const val API_KEY_HEADER = "X-API-KEY"
    }

    /**
     * Both URLs are fixed at construction by joining strings, so for baseEndpoint B and appId A
     * the Init URL is B/smartfloors/v1/apps/A/init.
     */
    private val initUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/init"
    private val fetchStrategyUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/fetchStrategy"

    /**
     * Call Config Init.
     * The request body is optional; a null request is sent as a null body.
     */
    suspend fun fetchInit(request: ConfigInitRequest?): Result<ConfigInitResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Calling Init: $initUrl")
        try {
            val response = client.post(initUrl) {
                contentType(this@ConfigApiClient.contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(request)
            }

            // On a non-2xx status the body is read only for the warning log, and the returned
            // failure holds just the status, so callers never see the server's error text.
            if (!response.status.isSuccess()) {
                val errorText = response.bodyAsText()
                GarsavanLogger.warn(TAG, "Init failed with status ${response.status}: $errorText")
                return@withContext Result.failure(Exception("Init failed: HTTP ${response.status}"))
            }

            // Decoding errors are thrown from the next line and reach the generic catch, so they
            // become whatever Result handleApiException returns.
            val bodyText = response.bodyAsText()
            GarsavanLogger.info(TAG, "Init response: $bodyText")
            Result.success(json.decodeFromString(ConfigInitResponse.serializer(), bodyText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleApiException(e, TAG)
        }
    }

    /**
     * Call Fetch Strategy.
     * The request body is optional; a null request is sent as a null body.
     */
    suspend fun fetchStrategy(request: FetchStrategyRequest?): Result<FetchStrategyResponse> = withContext(DispatcherProvider().io) {
        // Uses the same flow as fetchInit against the fetchStrategy URL.
        GarsavanLogger.info(TAG, "Calling Fetch Strategy: $fetchStrategyUrl")
        try {
            val response = client.post(fetchStrategyUrl) {
                contentType(this@ConfigApiClient.contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(request)
            }

            if (!response.status.isSuccess()) {
                val errorText = response.bodyAsText()
                GarsavanLogger.warn(TAG, "Fetch Strategy failed with status ${response.status}: $errorText")
                return@withContext Result.failure(Exception("Fetch Strategy failed: HTTP ${response.status}"))
            }

            val bodyText = response.bodyAsText()
            GarsavanLogger.info(TAG, "Fetch Strategy response: $bodyText")
            Result.success(json.decodeFromString(FetchStrategyResponse.serializer(), bodyText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleApiException(e, TAG)
        }
    }
}
