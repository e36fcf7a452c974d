package com.garsavan.ads

/**
 * The app's privacy settings.
 */
interface GarsavanPrivacySettings
