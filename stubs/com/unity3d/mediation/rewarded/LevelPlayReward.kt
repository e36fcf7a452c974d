// Stand-in for the LevelPlay SDK class LevelPlayReward.
package com.unity3d.mediation.rewarded

class LevelPlayReward
