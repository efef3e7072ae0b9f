// Stand-in for the Maticoo ad SDK (an ad service that can't be had): what an interstitial placement's listener hears.
package com.maticoo.sdk.ad.interstitial;

import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.flow.model.ComponentError;

public class InterstitialAdListener {
    public void onAdLoadSuccess(MaticooIds ids) {
    }

    public void onAdLoadFailed(MaticooIds ids, ComponentError error) {
    }

    public void onAdDisplayed(MaticooIds ids) {
    }

    public void onAdDisplayFailed(MaticooIds ids, ComponentError error) {
    }

    public void onAdClicked(MaticooIds ids) {
    }

    public void onAdClosed(MaticooIds ids) {
    }
}
