package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

internal object AndroidHandler {
    /**
     * A handler on the calling thread's looper, or on the main looper when the thread has none.
     */
    fun createHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}
