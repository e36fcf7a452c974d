// Stand-in for the LevelPlay SDK interface LevelPlayRewardedAdListener.
package com.unity3d.mediation.rewarded

import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayFullscreenAdListener

interface LevelPlayRewardedAdListener : LevelPlayFullscreenAdListener {
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
}
