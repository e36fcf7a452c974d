// Stand-in for the AppLovin MAX SDK class MaxInterstitialAd.
package com.applovin.mediation.ads

import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(adUnitId: String) : MaxFullscreenAdBase(adUnitId) {
    fun setListener(listener: MaxAdListener?) {
        adListener = listener
    }
}
