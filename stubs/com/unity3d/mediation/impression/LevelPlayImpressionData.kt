// Stand-in for the LevelPlay SDK class LevelPlayImpressionData.
package com.unity3d.mediation.impression

class LevelPlayImpressionData(
    val mediationAdUnitId: String?,
    val revenue: Double?,
    val adNetwork: String?,
    val placement: String?,
    val creativeId: String?,
)
