/*
 * Adapts a Crackle rewarded ad to the ironSource custom-adapter interface, holding one
 * CrackleRewardedAd in a shared field that loadAd creates and that destroyAd or a terminal
 * listener callback releases and clears. loadAd wires the Crackle listener so that its load, show,
 * impression, click, reward and dismiss events become the matching ironSource listener calls.
 * isAdAvailable and showAd both read the same field, so they only succeed after loadAd has set it
 * and before it is cleared. Every throw is caught and sent to AppInfo's exception report rather
 * than being passed to the caller.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.core_sdk.core.AppInfo;
import tech.jalvalor.core_sdk.core.SdkExecutors;
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;

public class CrackleTechCustomRewardedVideo extends BaseRewardedVideo<CrackleTechCustomAdapter> {
    /**
     * Null until loadAd runs, and set back to null after a load failure, a show failure, a
     * dismissal or destroyAd.
     */
    public CrackleRewardedAd rewardedAd;

    public CrackleTechCustomRewardedVideo(NetworkSettings networkSettings) {
        super(networkSettings);
    }

    @Override
    public void destroyAd(AdData adData) {
        try {
            // The null check and clearing make a repeated destroyAd, or one after a callback
            // already released the ad, do nothing.
            if (this.rewardedAd != null) {
                this.rewardedAd.releaseInstance();
                this.rewardedAd = null;
            }
        } catch (Throwable e) {
            AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=1.2.6.1");
        }
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        try {
            // When no ad is held, the call throws, the catch reports it, and the method falls
            // through to false.
            return rewardedAd.isReady();
        } catch (Throwable e) {
            AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=1.2.6.1");
        }
        return false;
    }

    @Override
    public void loadAd(AdData adData, Context context, RewardedVideoAdListener rewardedVideoAdListener) {
        try {
            AppInfo.INSTANCE.setCachedValue("2");
            CrackleMediationUtil.getInstance().setMediationData();
            // A missing adUnitId becomes an empty string rather than null before it is passed to
            // the Crackle constructor.
            String _adUnitId = (String) adData.getConfiguration().get("adUnitId");
            String adUnitId = _adUnitId != null ? _adUnitId : "";

            CrackleMediationUtil.ServerParams serverParams = CrackleMediationUtil.getServerParams(adData);

            rewardedAd = new CrackleRewardedAd(context, adUnitId);
            rewardedAd.setListener(new CrackleNewAdListener() {
                // The double passed to onAdLoaded is not forwarded; ironSource is only told that
                // the load succeeded.
                @Override
                public void onAdLoaded(double v) {
                    rewardedVideoAdListener.onAdLoadSuccess();
                }

                @Override
                public void onAdImpression() {
                    rewardedVideoAdListener.onAdOpened();
                }

                // The ironSource callback is posted to a background task, and the ad is released
                // at once, so a later isAdAvailable reports false.
                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    SdkExecutors.INSTANCE.runBackgroundTask(() -> rewardedVideoAdListener.onAdShowFailed(adsError.getCode(), adsError.getMessage()));
                    if (rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                // Every load failure is reported as no fill, whatever the Crackle error was, with
                // the Crackle code and message passed through.
                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    SdkExecutors.INSTANCE.runBackgroundTask(() -> rewardedVideoAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adsError.getCode(), adsError.getMessage()));
                    if (rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                // onAdClosed and then onAdEnded run in that order inside one background task,
                // after which the ad is released so it cannot be shown again.
                @Override
                public void onAdDismissed() {
                    SdkExecutors.INSTANCE.runBackgroundTask(() -> {
                        rewardedVideoAdListener.onAdClosed();
                        rewardedVideoAdListener.onAdEnded();
                    });

                    if (rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdDisplayed() {
                    rewardedVideoAdListener.onAdStarted();
                    rewardedVideoAdListener.onAdVisible();
                }

                @Override
                public void onAdClicked() {
                    rewardedVideoAdListener.onAdClicked();
                }
            });
            // Each Crackle reward event becomes onAdRewarded; the reward object itself is not
            // forwarded.
            rewardedAd.setRewardedListener(crackleReward -> rewardedVideoAdListener.onAdRewarded());

            try {
                // The floor price is read as a whole number and divided by 100, so "250" becomes
                // 2.5; a value that is not an integer throws, is reported, and loading goes on
                // without a floor.
                final String floorPrice = (String) adData.getConfiguration().get("floorPrice");
                if (null != floorPrice) {
                    rewardedAd.sfp(Integer.parseInt(floorPrice) / 100.0);
                }
            } catch (Throwable e) {
                AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=1.2.6.1");
            }

            try {
                // Test ads are enabled only when the server parameter parses as "true", ignoring
                // case; null or any other text leaves them off.
                if (Boolean.parseBoolean(serverParams.isTestAdEnabled())) {
                    rewardedAd.enableTestAd();
                }
            } catch (Throwable e) {
                AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=1.2.6.1");
            }
            // loadAd is called last, so the listeners, floor price and test mode are in place
            // before any callback can fire.
            rewardedAd.loadAd();
        } catch (Throwable e) {
            AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=1.2.6.1");
        }
    }

    @Override
    public void showAd(AdData adData, Activity activity, RewardedVideoAdListener rewardedVideoAdListener) {
        try {
            // When the ad is not ready, the failure is reported and onAdShowFailed is posted with
            // code -1; when no ad is held, isReady throws and only the catch reports it.
            if (rewardedAd.isReady()) {
                rewardedAd.showAd(activity);
            } else {
                AppInfo.INSTANCE.reportSspException("Failed to show rewarded ad. Ad ready = " + rewardedAd.isReady(), "adapter=s2&av=1.2.6.1");
                SdkExecutors.INSTANCE.runBackgroundTask(() -> rewardedVideoAdListener.onAdShowFailed(-1, "Failed to show rewarded ad"));
            }
        } catch (Throwable e) {
            AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=1.2.6.1");
        }
    }
}
