// Stand-in for the LevelPlay SDK interface LevelPlayInterstitialAdListener.
package com.unity3d.mediation.interstitial

import com.unity3d.mediation.LevelPlayFullscreenAdListener

interface LevelPlayInterstitialAdListener : LevelPlayFullscreenAdListener
