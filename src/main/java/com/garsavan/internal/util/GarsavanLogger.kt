package com.garsavan.internal.util

import android.util.Log

internal object GarsavanLogger {
    private const val PREFIX = "Garsavan/"

    fun debug(tag: String, message: String) {
        Log.d(PREFIX + tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(PREFIX + tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(PREFIX + tag, message)
    }

    /**
     * [forwardToFirebase] marks errors worth a crash report; the SDK has no crash reporter, so they
     * are logged like the others.
     */
    fun error(tag: String, message: String, throwable: Throwable? = null, forwardToFirebase: Boolean = false) {
        Log.e(PREFIX + tag, message, throwable)
    }
}
