// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): how a rewarded video
// adapter reports its ad, and the reward, to LevelPlay.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface RewardedVideoAdListener extends InterstitialAdListener {
    void onAdRewarded();
}
