// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

import android.content.Context;
import org.json.JSONObject;

/**
 * A rewarded ad from a bid (see OguryFullScreenAd); closing it after its display earns the bid's reward, then closes
 * it. Callbacks go to the listener set last, none without one.
 */
public class OguryRewardedAd extends OguryFullScreenAd {
    private OguryRewardedAdListener listener;

    public OguryRewardedAd(Context context, String adUnitId, OguryMediation mediation) {
        super(context, adUnitId, mediation);
    }

    public void setListener(OguryRewardedAdListener listener) {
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
        if (listener == null) return;
        JSONObject reward = showing.optJSONObject("reward");
        listener.onAdRewarded(this, new OguryReward(reward == null ? "" : reward.optString("name"), reward == null ? "" : reward.optString("value")));
        listener.onAdClosed(this);
    }
}
