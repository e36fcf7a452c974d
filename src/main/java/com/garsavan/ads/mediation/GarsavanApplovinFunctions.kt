package com.garsavan.ads.mediation

/**
 * AppLovin MAX specific functions, returned by `GarsavanSdk.Ads.Max`.
 */
interface GarsavanApplovinFunctions
