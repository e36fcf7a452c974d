package com.garsavan.ads

import com.garsavan.internal.repository.ConfigInitResult
import kotlinx.coroutines.Job

internal interface GarsavanAdsInternal : GarsavanAds {
    /**
     * Initializes the mediation SDK; the returned job completes when ads are set up.
     */
    fun init(configResult: Result<ConfigInitResult>, userId: String): Job
}
