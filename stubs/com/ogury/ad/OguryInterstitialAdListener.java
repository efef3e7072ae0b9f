// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

public interface OguryInterstitialAdListener {
    void onAdLoaded(OguryInterstitialAd ad);

    void onAdError(OguryInterstitialAd ad, OguryAdError error);

    void onAdImpression(OguryInterstitialAd ad);

    void onAdClicked(OguryInterstitialAd ad);

    void onAdClosed(OguryInterstitialAd ad);
}
