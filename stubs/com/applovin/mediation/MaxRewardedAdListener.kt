// Stand-in for the AppLovin MAX SDK interface MaxRewardedAdListener.
package com.applovin.mediation

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}
