// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): how a banner adapter
// hands LevelPlay its view and reports the banner.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import android.view.View;
import android.widget.FrameLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface BannerAdListener {
    void onAdLoadSuccess(View view, FrameLayout.LayoutParams layoutParams);

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);

    void onAdOpened();

    void onAdScreenPresented();

    void onAdClicked();

    void onAdLeftApplication();
}
