/*
 * Abstract base for banner and MREC views. Being a FrameLayout, it can sit in the app's layout
 * while a subclass adds and swaps the mediator's own view inside it and forwards placement, custom
 * data and extra parameters to it.
 */
package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * A banner or MREC view that holds the mediator's ad view.
 */
abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    abstract fun setListener(callback: GarsavanAdsAdViewCallback)
    abstract fun setPlacement(placement: String?)
    abstract fun load()
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
    abstract fun destroy()
    abstract fun setExtraParameterForKey(key: String, value: String?)
    abstract fun setLocalExtraParameterForKey(key: String, value: Any?)
    abstract fun setCustomData(value: String?)
}
