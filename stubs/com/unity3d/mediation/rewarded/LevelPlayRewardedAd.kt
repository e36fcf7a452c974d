// Stand-in for the LevelPlay SDK class LevelPlayRewardedAd.
package com.unity3d.mediation.rewarded

import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayFullscreenAd

class LevelPlayRewardedAd(adUnitId: String, config: Config) :
    LevelPlayFullscreenAd<LevelPlayRewardedAdListener>(adUnitId, config.bidFloor) {

    override fun giveReward(listener: LevelPlayRewardedAdListener, adInfo: LevelPlayAdInfo) {
        // Stub passes a LevelPlayReward with no name or amount, unlike the SDK's configured
        // reward.
        listener.onAdRewarded(LevelPlayReward(), adInfo)
    }

    class Config private constructor(val bidFloor: Double?) {
        class Builder {
            private var bidFloor: Double? = null

            fun setBidFloor(bidFloor: Double) = apply { this.bidFloor = bidFloor }

            fun build() = Config(bidFloor)
        }
    }
}
