/*
 * Receives events of one fullscreen show: display or failure, clicks, revenue, reward, hiding.
 */
package com.garsavan.ads

interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(ad: GarsavanAd)
    fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdHidden(ad: GarsavanAd)
    fun onAdRevenuePaid(ad: GarsavanAd)
    fun onAdRewarded(ad: GarsavanAd)
}
