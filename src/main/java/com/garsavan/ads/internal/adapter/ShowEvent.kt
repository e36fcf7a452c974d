/*
 * Every event carries the ad it came from, so a collector can log any kind through [garsavanAd]
 * alone. Failed adds the error text and is also emitted by the adapter for shows that never reach
 * the mediator.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdInternal

/**
 * Events of one show, in the order the mediator reports them.
 */
internal sealed class ShowEvent {
    abstract val garsavanAd: GarsavanAdInternal

    data class Success(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Failed(override val garsavanAd: GarsavanAdInternal, val error: String) : ShowEvent()
    data class Hidden(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Revenue(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Reward(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
}
