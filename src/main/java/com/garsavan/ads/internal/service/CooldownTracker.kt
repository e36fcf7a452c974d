package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType

/**
 * Tracks cooldown intervals for ad load attempts.
 * 
 * Manages the last attempt time per ad format and determines whether
 * a new load attempt should be allowed based on the configured cooldown duration.
 */
internal class CooldownTracker {
    
    private val lastCooldownAttemptTimes = mutableMapOf<GarsavanAdFormatType, Long>()
    
    /**
     * Checks if the given ad format is currently in a cooldown period.
     * 
     * @param adFormatType The ad format to check.
     * @param cooldownSeconds The cooldown duration in seconds; 0 or negative means no cooldown.
     * @return true if currently in cooldown and should skip the load attempt.
     */
    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        if (cooldownSeconds <= 0) return false
        
        // A format never recorded, or cleared by reset, is never in cooldown.
        val lastAttemptTime = lastCooldownAttemptTimes[adFormatType] ?: return false
        val now = System.currentTimeMillis()
        // The 1000L literal makes this a Long multiplication, so a large seconds value cannot
        // overflow Int. For example, 30 gives 30000 ms.
        val cooldownMillis = cooldownSeconds * 1000L
        
        // The comparison is strict, so exactly cooldownMillis after the attempt the format is free
        // again. If the wall clock moves backwards, the difference goes negative and the format
        // stays in cooldown.
        return now - lastAttemptTime < cooldownMillis
    }
    
    /**
     * Records the current time as the last cooldown attempt for the given ad format.
     * 
     * @param adFormatType The ad format that was attempted.
     */
    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        lastCooldownAttemptTimes[adFormatType] = System.currentTimeMillis()
    }
    
    /**
     * Reset the cooldown tracking for a specific ad format.
     */
    fun reset(adFormatType: GarsavanAdFormatType) {
        lastCooldownAttemptTimes.remove(adFormatType)
    }
}
