// Stand-in for the LevelPlay SDK class LevelPlayAdSize.
package com.unity3d.mediation

enum class LevelPlayAdSize {
    BANNER,
    MEDIUM_RECTANGLE,
}
