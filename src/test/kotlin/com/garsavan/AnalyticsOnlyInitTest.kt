/*
 * Checks initialize in analytics-only mode. A blank API key or app id must throw
 * IllegalArgumentException. With valid values and the third argument null, the callback must run
 * before initialize returns, with no smart floors and the given user id as the internal id. After
 * that, analytics logging works and reading Ads throws IllegalStateException.
 */
package com.garsavan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsOnlyInitTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun analyticsOnlyInitAnswersAtOnceWithoutAds() {
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanSdk.initialize(context, GarsavanInitConfig("", "trial-app", "user-1"), null, null)
        }
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanSdk.initialize(context, GarsavanInitConfig("trial-key", "", "user-1"), null, null)
        }
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(context, GarsavanInitConfig("trial-key", "trial-app", "user-1"), null) { response = it }

        // The response is read right after initialize returns, so the !! fails unless the callback
        // has already run.
        assertNull(response!!.smartFloors)
        assertEquals("user-1", response!!.internalUserId)
        GarsavanSdk.Analytics.logEvent("level_start")
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.Ads }
    }
}
