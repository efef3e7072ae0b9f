// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.openwrap.interstitial;

import android.content.Context;
import com.pubmatic.sdk.common.POBError;
import com.pubmatic.sdk.common.POBFullScreenAd;

/** An interstitial from a bid (see POBFullScreenAd). */
public class POBInterstitial extends POBFullScreenAd {
    public static class POBInterstitialListener {
        public void onAdReceived(POBInterstitial ad) {}

        public void onAdFailedToLoad(POBInterstitial ad, POBError error) {}

        public void onAdFailedToShow(POBInterstitial ad, POBError error) {}

        public void onAdOpened(POBInterstitial ad) {}

        public void onAdClicked(POBInterstitial ad) {}

        public void onAdClosed(POBInterstitial ad) {}
    }

    private POBInterstitialListener listener = new POBInterstitialListener();

    public POBInterstitial(Context context) {
        super(context);
    }

    public void setListener(POBInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    protected void received() {
        listener.onAdReceived(this);
    }

    @Override
    protected void failedToLoad(POBError error) {
        listener.onAdFailedToLoad(this, error);
    }

    @Override
    protected void failedToShow(POBError error) {
        listener.onAdFailedToShow(this, error);
    }

    @Override
    public void displayed() {
        listener.onAdOpened(this);
    }

    @Override
    public void clicked() {
        listener.onAdClicked(this);
    }

    @Override
    public void closed() {
        listener.onAdClosed(this);
    }
}
