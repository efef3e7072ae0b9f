// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Intent;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import org.json.JSONObject;

/**
 * An interstitial or rewarded ad. A loaded ad shows once, in MAX's full-screen activity: its showing is the display
 * and the paid impression, a tap on its title a click, and the activity's end (its ✕, or anyone finishing it) hides
 * it. Showing with no loaded ad fails (code -24).
 */
public abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private final Activity activity;
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    protected MaxAd ad;
    protected JSONObject json;

    protected MaxFullscreenAd(String adUnitId, MaxAdFormat adFormat, Activity activity) {
        if (activity == null) throw new IllegalArgumentException("No activity specified");
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.activity = activity;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        reviewListener = listener;
    }

    public boolean isReady() {
        return ad != null;
    }

    public void loadAd() {
        MaxAds.load(adUnitId, adFormat, (ad, json) -> {
            this.ad = ad;
            this.json = json;
            if (listener != null) listener.onAdLoaded(ad);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
        }, error -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, error);
        });
    }

    public void showAd() {
        if (ad == null) {
            if (listener != null) listener.onAdDisplayFailed(null, new MaxError(-24, "Ad not ready"));
            return;
        }
        AppLovinFullscreenActivity.showing = this;
        activity.startActivity(new Intent(activity, AppLovinFullscreenActivity.class));
    }

    /** The creative's text. */
    public String title() {
        return json.optString("title", "MAX " + adFormat.getLabel());
    }

    public void displayed() {
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    public void clicked() {
        if (listener != null) listener.onAdClicked(ad);
    }

    /** The activity has ended, closed by the user's ✕ or not. */
    public void hidden(boolean closedByUser) {
        MaxAd shown = ad;
        ad = null;
        if (listener != null) listener.onAdHidden(shown);
    }
}
