// Stand-in for the LevelPlay SDK class LevelPlayAdInfo.
package com.unity3d.mediation

import java.util.Locale

class LevelPlayAdInfo(
    val adUnitId: String,
    val revenue: Double?,
    val adNetwork: String?,
    val creativeId: String?,
) {
    val country: String? = Locale.getDefault().country
}
