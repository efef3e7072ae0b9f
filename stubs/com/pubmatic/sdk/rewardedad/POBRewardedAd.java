// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.rewardedad;

import android.content.Context;
import com.pubmatic.sdk.common.POBError;
import com.pubmatic.sdk.common.POBFullScreenAd;

/** A rewarded ad from a bid (see POBFullScreenAd); closing it after its display earns the reward, then closes it. */
public class POBRewardedAd extends POBFullScreenAd {
    public static class POBRewardedAdListener {
        public void onAdReceived(POBRewardedAd ad) {}

        public void onAdFailedToLoad(POBRewardedAd ad, POBError error) {}

        public void onAdFailedToShow(POBRewardedAd ad, POBError error) {}

        public void onAdOpened(POBRewardedAd ad) {}

        public void onAdClicked(POBRewardedAd ad) {}

        public void onReceiveReward(POBRewardedAd ad) {}

        public void onAdClosed(POBRewardedAd ad) {}
    }

    private POBRewardedAdListener listener = new POBRewardedAdListener();

    private POBRewardedAd(Context context) {
        super(context);
    }

    public static POBRewardedAd getRewardedAd(Context context) {
        return new POBRewardedAd(context);
    }

    public void setListener(POBRewardedAdListener listener) {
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
        // Any close here earns the reward first, even right after display; PubMatic gives it only
        // once its ad's reward is earned.
        listener.onReceiveReward(this);
        listener.onAdClosed(this);
    }
}
