// Stand-in for the LevelPlay SDK class LevelPlayBannerAdView.
package com.unity3d.mediation.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize

class LevelPlayBannerAdView(context: Context, val adUnitId: String, val config: Config) : FrameLayout(context) {
    private var listener: LevelPlayBannerAdViewListener? = null

    val placement: String? get() = config.placementName

    var isDestroyed = false
        private set

    var isAutoRefreshEnabled = true
        private set

    fun setBannerListener(listener: LevelPlayBannerAdViewListener) {
        this.listener = listener
    }

    /** Fills after a post to the main looper, then reports one display and one click. */
    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            val listener = listener?.takeUnless { isDestroyed } ?: return@post
            if (adUnitId in LevelPlay.noFillAdUnitIds) {
                listener.onAdLoadFailed(LevelPlayAdError("No Fill"))
                return@post
            }
            val info = LevelPlayAdInfo(adUnitId, 0.0, "stand-in", null)
            listener.onAdLoaded(info)
            listener.onAdDisplayed(info)
            // Each fill also reports a click with no tap, whereas the SDK reports clicks only when
            // the user taps.
            listener.onAdClicked(info)
        }
    }

    fun destroy() {
        isDestroyed = true
    }

    /**
     * This and pauseAutoRefresh only set a flag here, whereas the SDK also pauses or resumes its
     * refresh timer.
     */
    fun resumeAutoRefresh() {
        isAutoRefreshEnabled = true
    }

    fun pauseAutoRefresh() {
        isAutoRefreshEnabled = false
    }

    class Config private constructor(val adSize: LevelPlayAdSize, val placementName: String?) {
        class Builder {
            private var adSize = LevelPlayAdSize.BANNER
            private var placementName: String? = null

            fun setAdSize(adSize: LevelPlayAdSize) = apply { this.adSize = adSize }

            fun setPlacementName(placementName: String) = apply { this.placementName = placementName }

            fun build() = Config(adSize, placementName)
        }
    }
}
