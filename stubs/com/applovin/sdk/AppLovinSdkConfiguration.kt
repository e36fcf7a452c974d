// Stand-in for the AppLovin MAX SDK class AppLovinSdkConfiguration.
package com.applovin.sdk

class AppLovinSdkConfiguration(val countryCode: String)
