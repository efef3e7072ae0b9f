// Stand-in for the Maticoo ad SDK (an ad service that can't be had): rewarded videos by placement id, each loaded
// from the servers and shown with its end card, whose showing ends the video and gives the ad's reward (see AdFlow).
package com.maticoo.sdk.ad.video;

import com.vallania.sdk.ads.rewardads.MaticooRewardInfo;
import com.vallania.sdk.flow.executor.AdFlow;
import com.vallania.sdk.flow.model.ComponentError;
import java.util.Map;

public final class RewardedVideoAd {
    private RewardedVideoAd() {
    }

    public static void setAdListener(String placementId, RewardedVideoListener listener) {
        AdFlow.of(placementId, true).listener = listener == null ? null : (event, ids, detail) -> {
            switch (event) {
                case "loaded": listener.onRewardedVideoAdLoadSuccess(ids); break;
                case "load_failed": listener.onRewardedVideoAdLoadFailed(ids, (ComponentError) detail); break;
                case "shown": listener.onRewardedVideoAdShowed(ids); break;
                case "show_failed": listener.onRewardedVideoAdShowFailed(ids, (ComponentError) detail); break;
                case "started": listener.onRewardedVideoAdStarted(ids); break;
                case "clicked": listener.onRewardedVideoAdClicked(ids); break;
                case "completed": listener.onRewardedVideoAdCompleted(ids); break;
                case "rewarded": listener.onRewardedVideoAdRewarded(ids, (MaticooRewardInfo) detail); break;
                case "closed": listener.onRewardedVideoAdClosed(ids); break;
            }
        };
    }

    public static void loadAd(String placementId, Map<String, Object> extras) {
        AdFlow.of(placementId, true).load(extras);
    }

    public static boolean isReady(String placementId) {
        return AdFlow.of(placementId, true).isReady();
    }

    public static void showAd(String placementId) {
        AdFlow.of(placementId, true).show();
    }

    public static void destroy(String placementId) {
        AdFlow.destroy(placementId, true);
    }
}
