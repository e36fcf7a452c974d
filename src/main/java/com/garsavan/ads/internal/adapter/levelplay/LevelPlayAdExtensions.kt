/*
 * Converts LevelPlay ad info and impression data into the SDK's internal ad record, and passes a
 * non-blank country code to an optional callback. Both converters take the request id, load id and
 * format from the caller and leave the mediator name unset, so every event of one load carries the
 * same identifiers.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData

internal fun LevelPlayAdInfo.notifyCountry(
    onCountryReceived: ((String) -> Unit)?,
) {
    // A blank country is dropped, and nothing is sent when the callback is null.
    country!!.takeIf { it.isNotBlank() }?.let { countryCode ->
        onCountryReceived?.invoke(countryCode)
    }
}

internal fun LevelPlayAdInfo.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
): GarsavanAdInternal {
    return GarsavanAdInternalDto(
        requestId = requestId,
        adLoadId = adLoadId,
        adUnitId = adUnitId,
        revenue = revenue,
        adNetwork = adNetwork,
        placement = null,
        adType = adFormat,
        creativeId = creativeId,
        mediatorName = null,
    )
}

internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
): GarsavanAdInternal {
    // Unlike the ad-info converter, this one fills the placement and uses an empty ad unit id when
    // the impression has none.
    return GarsavanAdInternalDto(
        requestId = requestId,
        adLoadId = adLoadId,
        adUnitId = mediationAdUnitId.orEmpty(),
        revenue = revenue,
        adNetwork = adNetwork,
        placement = placement,
        adType = adFormat,
        creativeId = creativeId,
        mediatorName = null,
    )
}
