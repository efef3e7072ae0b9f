// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

import android.content.Context;

/** An interstitial from a bid (see OguryFullScreenAd); callbacks go to the listener set last, none without one. */
public class OguryInterstitialAd extends OguryFullScreenAd {
    private OguryInterstitialAdListener listener;

    public OguryInterstitialAd(Context context, String adUnitId, OguryMediation mediation) {
        super(context, adUnitId, mediation);
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    void loaded() {
        if (listener != null) listener.onAdLoaded(this);
    }

    @Override
    void failed(OguryAdError error) {
        if (listener != null) listener.onAdError(this, error);
    }

    @Override
    public void displayed() {
        if (listener != null) listener.onAdImpression(this);
    }

    @Override
    public void clicked() {
        if (listener != null) listener.onAdClicked(this);
    }

    @Override
    public void closed() {
        if (listener != null) listener.onAdClosed(this);
    }
}
