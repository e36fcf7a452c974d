// Not an SDK class: the shared part of the stand-ins for the LevelPlay SDK classes
// LevelPlayInterstitialAd and LevelPlayRewardedAd and their listeners.
package com.unity3d.mediation

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface LevelPlayFullscreenAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
}

abstract class LevelPlayFullscreenAd<L : LevelPlayFullscreenAdListener>(
    val adUnitId: String,
    private val bidFloor: Double?,
) {
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var listener: L? = null

    @Volatile
    private var ready = false

    fun setListener(listener: L) {
        this.listener = listener
    }

    fun isAdReady(): Boolean = ready

    /** Fills after a post to the main looper with revenue = bid floor / 1000, unless the unit is no-fill. */
    fun loadAd() {
        handler.post {
            if (adUnitId in LevelPlay.noFillAdUnitIds) {
                listener?.onAdLoadFailed(LevelPlayAdError("No Fill"))
            } else {
                ready = true
                listener?.onAdLoaded(adInfo())
            }
        }
    }

    fun showAd(activity: Activity, placementName: String?) {
        val wasReady = ready
        ready = false
        handler.post {
            val listener = listener ?: return@post
            val info = adInfo()
            if (!wasReady) {
                listener.onAdDisplayFailed(LevelPlayAdError("Ad is not ready"), info)
                return@post
            }
            listener.onAdDisplayed(info)
            listener.onAdClicked(info)
            giveReward(listener, info)
            listener.onAdClosed(info)
        }
    }

    /** The reward step of a show, between the click and the close; rewarded ads report it. */
    protected open fun giveReward(listener: L, adInfo: LevelPlayAdInfo) {
    }

    private fun adInfo() = LevelPlayAdInfo(adUnitId, (bidFloor ?: 0.0) / 1000, "stand-in", null)
}
