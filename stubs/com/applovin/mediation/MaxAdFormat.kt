// Stand-in for the AppLovin MAX SDK class MaxAdFormat.
package com.applovin.mediation

enum class MaxAdFormat {
    BANNER,
    MREC,
}
