// Stand-in for the Smaato SDK (an ad service that can't be had): called members only.
package com.smaato.sdk.rewarded;

import adnetworks.FullScreenAdActivity;
import com.smaato.sdk.core.SmaatoSdk;

/**
 * A loaded rewarded ad: available until shown, once, full screen; its display starts it, and closing it after that
 * earns the reward, then closes it. Showing it again is an error.
 */
public class RewardedInterstitialAd implements FullScreenAdActivity.Ad {
    private final String title;
    private final EventListener listener;
    private boolean shown;

    RewardedInterstitialAd(String title, EventListener listener) {
        this.title = title;
        this.listener = listener;
    }

    public boolean isAvailableForPresentation() {
        return !shown;
    }

    public void showAd() {
        if (shown) {
            listener.onAdError(this, RewardedError.INTERNAL_ERROR);
            return;
        }
        shown = true;
        FullScreenAdActivity.show(SmaatoSdk.application(), this);
    }

    @Override
    public String text() {
        return title;
    }

    @Override
    public void displayed() {
        listener.onAdStarted(this);
    }

    @Override
    public void clicked() {
        listener.onAdClicked(this);
    }

    @Override
    public void closed() {
        // Any close here earns the reward first; Smaato rewards only an ad that has been watched
        // through.
        listener.onAdReward(this);
        listener.onAdClosed(this);
    }
}
