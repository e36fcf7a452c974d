package com.garsavan.ads

/**
 * Per-load ad config; the SDK reads none of its members yet.
 */
class GarsavanAdConfig
