// Stand-in for the AppLovin MAX SDK class MaxRewardedAd.
package com.applovin.mediation.ads

import com.applovin.mediation.MaxRewardedAdListener
import java.util.concurrent.ConcurrentHashMap

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAdBase(adUnitId) {
    fun setListener(listener: MaxRewardedAdListener?) {
        adListener = listener
    }

    override fun destroy() {
        super.destroy()
        instances.remove(adUnitId, this)
    }

    companion object {
        private val instances = ConcurrentHashMap<String, MaxRewardedAd>()

        /** One instance per ad unit id. */
        fun getInstance(adUnitId: String): MaxRewardedAd = instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}
