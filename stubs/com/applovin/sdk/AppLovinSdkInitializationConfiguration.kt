// Stand-in for the AppLovin MAX SDK class AppLovinSdkInitializationConfiguration.
package com.applovin.sdk

class AppLovinSdkInitializationConfiguration private constructor() {
    class Builder internal constructor() {
        fun build() = AppLovinSdkInitializationConfiguration()
    }

    companion object {
        fun builder(sdkKey: String): Builder = Builder()
    }
}
