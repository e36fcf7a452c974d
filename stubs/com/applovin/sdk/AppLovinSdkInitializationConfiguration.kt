// Stand-in for the AppLovin MAX SDK class AppLovinSdkInitializationConfiguration.
package com.applovin.sdk

class AppLovinSdkInitializationConfiguration private constructor(val sdkKey: String) {
    class Builder internal constructor(private val sdkKey: String) {
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey)
    }

    companion object {
        fun builder(sdkKey: String): Builder = Builder(sdkKey)
    }
}
