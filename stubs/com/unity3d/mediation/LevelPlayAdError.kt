// Stand-in for the LevelPlay SDK class LevelPlayAdError.
package com.unity3d.mediation

class LevelPlayAdError(val errorMessage: String)
