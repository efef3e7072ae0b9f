// Stand-in for the Maticoo ad SDK (an ad service that can't be had): what a rewarded video placement's listener
// hears.
package com.maticoo.sdk.ad.video;

import com.vallania.sdk.ads.rewardads.MaticooRewardInfo;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.flow.model.ComponentError;

public class RewardedVideoListener {
    public void onRewardedVideoAdLoadSuccess(MaticooIds ids) {
    }

    public void onRewardedVideoAdLoadFailed(MaticooIds ids, ComponentError error) {
    }

    public void onRewardedVideoAdShowed(MaticooIds ids) {
    }

    public void onRewardedVideoAdShowFailed(MaticooIds ids, ComponentError error) {
    }

    public void onRewardedVideoAdStarted(MaticooIds ids) {
    }

    public void onRewardedVideoAdCompleted(MaticooIds ids) {
    }

    public void onRewardedVideoAdRewarded(MaticooIds ids, MaticooRewardInfo rewardInfo) {
    }

    public void onRewardedVideoAdClicked(MaticooIds ids) {
    }

    public void onRewardedVideoAdClosed(MaticooIds ids) {
    }
}
