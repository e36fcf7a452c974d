// Stand-in for the AppLovin MAX SDK class MaxAd.
package com.applovin.mediation

data class MaxAd(
    val adUnitId: String,
    val networkName: String,
    val revenue: Double,
    val placement: String?,
    val creativeId: String?,
    val requestLatencyMillis: Long,
)
