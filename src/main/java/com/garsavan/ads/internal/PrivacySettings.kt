package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanPrivacySettings

/**
 * The SDK's privacy settings; the SDK calls none of its members yet.
 */
internal class PrivacySettings : GarsavanPrivacySettings
