// Stand-in for the LevelPlay SDK class LevelPlayConfiguration.
package com.unity3d.mediation

class LevelPlayConfiguration
