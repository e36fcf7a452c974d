// Stand-in for the AppLovin MAX SDK class MaxAdFormat.
package com.applovin.mediation

enum class MaxAdFormat(val label: String) {
    BANNER("BANNER"),
    MREC("MREC"),
    INTERSTITIAL("INTER"),
    REWARDED("REWARDED"),
}
