// Stand-in for the AppLovin MAX SDK class MaxError.
package com.applovin.mediation

data class MaxError(val code: Int, val message: String)
