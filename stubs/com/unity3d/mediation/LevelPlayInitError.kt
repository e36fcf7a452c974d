// Stand-in for the LevelPlay SDK class LevelPlayInitError.
package com.unity3d.mediation

class LevelPlayInitError(val errorMessage: String)
