// Stand-in for the LevelPlay SDK class LevelPlayInterstitialAd.
package com.unity3d.mediation.interstitial

import com.unity3d.mediation.LevelPlayFullscreenAd

class LevelPlayInterstitialAd(adUnitId: String, config: Config) :
    LevelPlayFullscreenAd<LevelPlayInterstitialAdListener>(adUnitId, config.bidFloor) {

    class Config private constructor(val bidFloor: Double?) {
        class Builder {
            private var bidFloor: Double? = null

            fun setBidFloor(bidFloor: Double) = apply { this.bidFloor = bidFloor }

            fun build() = Config(bidFloor)
        }
    }
}
