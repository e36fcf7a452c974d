package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

/**
 * The user group that init decided, and whether it came from the cache.
 */
sealed class InitResponse(val userGroup: GarsavanUserGroup) {
    abstract val usedCachedData: Boolean
    abstract val cacheTimestamp: Long?

    data class Holdout(override val usedCachedData: Boolean, override val cacheTimestamp: Long?) :
        InitResponse(GarsavanUserGroup.HOLDOUT)

    data class Trial(override val usedCachedData: Boolean, override val cacheTimestamp: Long?) :
        InitResponse(GarsavanUserGroup.TRIAL)
}
