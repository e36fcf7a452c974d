package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions

/**
 * The object behind `GarsavanSdk.Ads.Max`; [GarsavanApplovinFunctions] declares no functions yet.
 */
internal class ApplovinFunctions(
    context: Context,
    applovinSdkProvider: () -> AppLovinSdk,
    mediationInfo: GarsavanMediationInfo,
    currentActivityProvider: () -> Activity?,
) : GarsavanApplovinFunctions
