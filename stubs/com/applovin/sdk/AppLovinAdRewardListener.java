// Stand-in for the AppLovin SDK (an ad service that can't be had): called members only.
package com.applovin.sdk;

import java.util.Map;

/** The outcome of AppLovin's server-side check of a reward. */
public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, Map<String, String> response);

    void userOverQuota(AppLovinAd ad, Map<String, String> response);

    void userRewardRejected(AppLovinAd ad, Map<String, String> response);

    void validationRequestFailed(AppLovinAd ad, int errorCode);
}
