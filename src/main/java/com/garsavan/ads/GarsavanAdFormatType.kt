/*
 * Ad formats: fullscreen interstitial and rewarded, plus banner and MREC.
 */
package com.garsavan.ads

enum class GarsavanAdFormatType {
    INTER,
    REWARD,
    BANNER,
    MREC,
}
