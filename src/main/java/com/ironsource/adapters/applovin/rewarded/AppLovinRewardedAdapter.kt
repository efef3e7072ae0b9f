package com.ironsource.adapters.applovin.rewarded

import com.applovin.sdk.AppLovinAd

/**
 * The rewarded ad that AppLovin loaded and whether it can be shown, as AppLovinRewardedListener sets them.
 */
internal class AppLovinRewardedAdapter {
    var loadedAppLovinAd: AppLovinAd? = null
    /**
     * Starts false with no ad, and it is set separately from loadedAppLovinAd.
     */
    var rewardedAdAvailability = false
}
