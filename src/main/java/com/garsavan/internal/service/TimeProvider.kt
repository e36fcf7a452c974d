/*
 * Wall-clock milliseconds behind an interface, which tests replace with a fixed clock.
 */
package com.garsavan.internal.service

interface TimeProvider {
    fun currentTimeMillis(): Long
}

class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
