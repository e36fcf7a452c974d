// Stand-in for the AppLovin MAX SDK class AppLovinSdkSettings.
package com.applovin.sdk

class AppLovinSdkSettings {
    @Volatile
    var userIdentifier: String? = null
}
