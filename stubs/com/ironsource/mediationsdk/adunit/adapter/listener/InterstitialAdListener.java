// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): how an interstitial
// adapter reports its ad to LevelPlay.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import java.util.Map;

public interface InterstitialAdListener {
    void onAdLoadSuccess();

    /** Loaded, with details of the ad (its creative id). */
    void onAdLoadSuccess(Map<String, Object> extraData);

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);

    void onAdOpened();

    void onAdStarted();

    void onAdVisible();

    void onAdClicked();

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdClosed();

    void onAdEnded();
}
