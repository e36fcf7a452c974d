/*
 * Checks the ad loading rules through direct calls: fallback election, the backoff series,
 * per-format cooldowns, highest-CPM ranking, and the continuous loader starting a loop again after
 * a show. Collaborators are fakes built by fake, a dynamic proxy that passes each call's method
 * name and arguments to a lambda. Robolectric supplies the Application context that the manager
 * and the connectivity monitor need.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.adapter.AdInstanceManager
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy.Companion.electFallback
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.backend.model.FormatStrategy
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import java.lang.reflect.Proxy
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoadingRulesTest {
    @Test
    fun fallbackIsTheFlaggedUnitWithLowestEffectiveFloorElseTheLowestElseThePublisherUnit() {
        val high = AdUnit("high", 5.0)
        val flagged = AdUnit("flagged", 2.0, isFallback = true)
        // Its override floor 3.0, not its bid floor 1.0, places it.
        val flaggedOverride = AdUnit("flagged-override", 1.0, overrideBidFloor = 3.0, isFallback = true)
        // The flagged units have effective floors of 2.0 and 3.0, and the lower one wins. high is
        // not flagged, and flaggedOverride's raw bid floor of 1.0 does not count.
        assertEquals(flagged, electFallback(listOf(high, flaggedOverride, flagged), "pub"))
        // With no unit flagged, the lowest floor, 0.5, is chosen.
        assertEquals(AdUnit("low", 0.5), electFallback(listOf(high, AdUnit("low", 0.5)), "pub"))
        // An empty list gives a fallback-flagged unit made from the publisher id.
        assertEquals(AdUnit("pub", isFallback = true), electFallback(emptyList(), "pub"))
    }

    @Test
    fun backoffStartsAtZeroDoublesFromTwoSecondsToItsCapAndResets() {
        val backoff = BackoffManager()
        // The first call gives 0, then 2000, doubling on each call up to the 64000 cap on the
        // seventh call, where it stays.
        assertEquals(listOf(0L, 2000, 4000, 8000, 16000, 32000, 64000, 64000), List(8) { backoff.getNextBackoffMillis() })
        backoff.reset()
        assertEquals(listOf(0L, 2000), List(2) { backoff.getNextBackoffMillis() })
    }

    @Test
    fun cooldownHoldsPerFormatUntilItsSecondsPassOrItIsReset() {
        val tracker = CooldownTracker()
        assertFalse(tracker.isInCooldown(INTER, 1))
        tracker.recordCooldownAttempt(INTER)
        assertTrue(tracker.isInCooldown(INTER, 1))
        // Cooldowns are kept per format.
        assertFalse(tracker.isInCooldown(REWARD, 1))
        // A 0-second window is never in cooldown, even right after a record.
        assertFalse(tracker.isInCooldown(INTER, 0))
        // This makes the test take a full second, after which the 1-second window is over.
        Thread.sleep(1_000)
        assertFalse(tracker.isInCooldown(INTER, 1))
        tracker.recordCooldownAttempt(INTER)
        // reset clears the record, so even a 20-second window is free.
        tracker.reset(INTER)
        assertFalse(tracker.isInCooldown(INTER, 20))
    }

    /**
     * Delegates every FullscreenAd member to the wrapped ad except revenue, which the test sets
     * without any load.
     */
    private class Ranked(ad: FullscreenAd, override val revenue: Double?) : FullscreenAd by ad

    @Test
    fun highestCpmAdRanksZeroRevenueByItsBidFloorAsCpm() {
        val config = fake<ConfigRepository> { _, _ -> null }
        val manager = AdInstanceManagerImpl(GarsavanMediationType.MAX, RuntimeEnvironment.getApplication(), UniqueIdGenerator(), {}, config)
        fun ad(bidFloor: Double, revenue: Double?) =
            Ranked(ApplovinInterstitialAd("unit-$bidFloor", false, false, null, null, bidFloor, false), revenue)
        // Revenue is per impression (CPM / 1000): a paid CPM of 3.5 beats an unpaid floor of 1.5.
        val paid = ad(1.0, 0.0035)
        val unpaidFloor = ad(1.5, 0.0)
        val unpaidHighFloor = ad(5.0, 0.0)
        // The paid ad's CPM is 0.0035 × 1000 = 3.5, and unpaidFloor ranks by its 1.5 floor. The
        // null-revenue ad is not chosen despite its 9.0 floor, so null revenue does not rank by
        // the floor.
        assertSame(paid, manager.findHighestCpmAd(INTER, listOf(unpaidFloor, paid, ad(9.0, null))))
        // Zero revenue with a 5.0 floor counts as 5.0 and beats 3.5.
        assertSame(unpaidHighFloor, manager.findHighestCpmAd(INTER, listOf(paid, unpaidHighFloor)))
        assertNull(manager.findHighestCpmAd(INTER, emptyList()))
    }

    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args ?: emptyArray()) } as T

    @Test
    fun anAdShownTheMomentItLoadsRestartsTheLoopThatLoadedIt() = runBlocking {
        val loads = Collections.synchronizedList(mutableListOf<String>())
        // "fb", the interstitial fallback, never loads, so only the high CPM loop serves that format.
        val ads = fake<AdInstanceManager> { name, args ->
            if (name != "createOrGetAdInstance") return@fake null
            // Answers each load for the first unit in its first argument and records that id.
            val unit = ((args[0] as List<*>)[0] as AdUnit).adUnitId.also(loads::add)
            // Every unit except fb gives a ready ad.
            listOf(fake<FullscreenAd> { n, _ ->
                when (n) { "isReady" -> unit != "fb"; "getAdUnitId" -> unit; "getBidFloor" -> 0.0; else -> null }
            })
        }
        val strategy = Strategy("request", FormatStrategy(listOf(AdUnit("fb", 1.0, isFallback = true), AdUnit("high", 5.0))), null)
        // The same strategy comes back for every getStrategy call, whatever the arguments.
        val config = fake<ConfigRepository> { name, _ -> if (name == "getStrategy") strategy else null }
        val loading = ContinuousLoadingStrategy(this, ads, config, ConnectivityMonitor(RuntimeEnvironment.getApplication()))
        try {
            for (format in listOf(INTER, REWARD)) {
                loading.startLoading(format, "pub") { _, _, _, _ -> }
                // An unconfined caller shows the ad within the load signal, before the loop goes on.
                launch(Dispatchers.Unconfined) { loading.awaitLoadedAd(format); loading.onAdShown(format) }
            }
            // Two loads each of high and of pub show that each loop loaded again after its ad was
            // shown at once. Otherwise withTimeout fails the test after 5 seconds.
            withTimeout(5_000) { while (loads.count { it == "high" } < 2 || loads.count { it == "pub" } < 2) delay(10) }
        } finally {
            // The loader was given this runBlocking scope, which does not return while child
            // coroutines run, so the loops are stopped even if the wait fails.
            loading.stopAll()
        }
    }
}
