// Stand-in for the LevelPlay SDK class LevelPlay.
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

object LevelPlay {
    /** Ad units whose loads fail with "No Fill"; filled only by a test or a run. */
    @JvmField
    val noFillAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile
    var appKey: String? = null
        private set

    @Volatile
    var userId: String? = null
        private set

    fun init(context: Context, initRequest: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        appKey = initRequest.appKey
        userId = initRequest.userId
        Handler(Looper.getMainLooper()).post { listener.onInitSuccess(LevelPlayConfiguration()) }
    }
}
