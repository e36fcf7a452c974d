// Stand-in for the AppLovin MAX SDK interface MaxAdRevenueListener.
package com.applovin.mediation

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
