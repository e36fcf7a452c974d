// Stand-in for the AppLovin MAX SDK class MaxReward.
package com.applovin.mediation

data class MaxReward(val label: String, val amount: Int)
