package com.garsavan.ads

/**
 * A load or show error; [adUnitId] is set when the error belongs to the app's own ad unit.
 */
data class GarsavanAdError(
    val errorMessage: String,
    val adUnitId: String?,
) {
    val message: String get() = errorMessage
}
