// Stand-in for the LevelPlay SDK interface LevelPlayBannerAdViewListener.
package com.unity3d.mediation.banner

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(info: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdClicked(info: LevelPlayAdInfo)
    fun onAdDisplayed(info: LevelPlayAdInfo)
    fun onAdCollapsed(info: LevelPlayAdInfo)
    fun onAdDisplayFailed(info: LevelPlayAdInfo, error: LevelPlayAdError)
    fun onAdExpanded(info: LevelPlayAdInfo)
    fun onAdLeftApplication(info: LevelPlayAdInfo)
}
