/*
 * Receives load results, clicks and revenue of a banner or MREC view.
 */
package com.garsavan.ads

interface GarsavanAdsAdViewCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)
    fun onAdLoadFailed(error: GarsavanAdError)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdRevenuePaid(ad: GarsavanAd)
}
