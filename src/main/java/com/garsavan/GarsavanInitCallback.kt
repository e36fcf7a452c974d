package com.garsavan

/**
 * Called once the SDK initialization has finished.
 */
fun interface GarsavanInitCallback {
    fun onInit(initResponse: GarsavanInitResponse)
}
