// Stand-in for the Smaato SDK (an ad service that can't be had): called members only.
package com.smaato.sdk.rewarded;

public interface EventListener {
    void onAdLoaded(RewardedInterstitialAd ad);

    void onAdFailedToLoad(RewardedRequestError error);

    void onAdError(RewardedInterstitialAd ad, RewardedError error);

    void onAdStarted(RewardedInterstitialAd ad);

    void onAdClicked(RewardedInterstitialAd ad);

    void onAdReward(RewardedInterstitialAd ad);

    void onAdClosed(RewardedInterstitialAd ad);
}
