/*
 * Holds the per-format strategies of one fetch, together with the request id.
 */
package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.FormatStrategy

/**
 * The server strategy of one fetch: ad units per fullscreen format.
 */
data class Strategy(
    val requestId: String,
    val interstitial: FormatStrategy?,
    val rewarded: FormatStrategy?,
) {
    /**
     * Only the two fullscreen formats have a strategy; any other format type gives null, as does a
     * format the server left out.
     */
    fun configFor(adFormatType: GarsavanAdFormatType): FormatStrategy? = when (adFormatType) {
        GarsavanAdFormatType.INTER -> interstitial
        GarsavanAdFormatType.REWARD -> rewarded
        else -> null
    }

    companion object {
        /**
         * Copies the two format strategies from the response unchanged.
         */
        fun fromResponse(requestId: String, response: FetchStrategyResponse): Strategy =
            Strategy(requestId, response.interstitial, response.rewarded)
    }
}
