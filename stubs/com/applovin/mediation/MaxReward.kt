// Stand-in for the AppLovin MAX SDK class MaxReward.
package com.applovin.mediation

class MaxReward
