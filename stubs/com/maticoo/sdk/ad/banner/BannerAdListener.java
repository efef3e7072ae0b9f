// Stand-in for the Maticoo ad SDK (an ad service that can't be had): what a banner's listener hears.
package com.maticoo.sdk.ad.banner;

import android.view.View;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.flow.model.ComponentError;

public class BannerAdListener {
    public void onBannerAdReady(MaticooIds ids, View view) {
    }

    public void onBannerAdFailed(MaticooIds ids, ComponentError error) {
    }

    public void onBannerAdClicked(MaticooIds ids) {
    }

    public void onBannerAdClosed(MaticooIds ids) {
    }

    public void onBannerAdShow(MaticooIds ids) {
    }

    public void onBannerAdShowFailed(MaticooIds ids, ComponentError error) {
    }

    public void onBannerAdLeaveApp(MaticooIds ids) {
    }
}
