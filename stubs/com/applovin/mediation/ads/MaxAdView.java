// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdk;

/** A banner, leader or MREC view: each load shows the ad's title, whose tap is a click. */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;

    /**
     * sdk is ignored here; MAX uses that SDK instance.
     */
    public MaxAdView(String adUnitId, MaxAdFormat adFormat, AppLovinSdk sdk, Context context) {
        super(required(context));
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    private static Context required(Context context) {
        if (context == null) throw new IllegalArgumentException("No context specified");
        return context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        reviewListener = listener;
    }

    /**
     * A no-op here; MAX applies the parameter to this view.
     */
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        MaxAds.load(adUnitId, adFormat, (ad, json) -> {
            removeAllViews();
            TextView creative = new TextView(getContext());
            creative.setText(json.optString("title", "MAX " + adFormat.getLabel()));
            creative.setBackgroundColor(Color.WHITE);
            creative.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(ad);
            });
            addView(creative);
            if (listener != null) listener.onAdLoaded(ad);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        }, error -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, error);
        });
    }
}
