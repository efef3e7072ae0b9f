// Stand-in for the AppLovin MAX Unity plug-in's ad manager (an ad service's plug-in that can't be had): its maps of
// ad views, their positions and offsets, interstitials and rewarded ads under the private names it keeps them by; the
// create, load and show calls that the game's scripts make through it, which take an ad from its map or make one with
// the manager as its listeners; and the listener calls it receives, printed as it would forward them to the game.
package com.applovin.mediation.unity;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.UnityPlayer;
import java.util.HashMap;
import java.util.Map;

public class MaxUnityAdManager implements MaxAdListener, MaxAdViewAdListener, MaxRewardedAdListener, MaxAdRevenueListener,
        MaxAdReviewListener {
    private static MaxUnityAdManager instance;

    private final Map<String, MaxAdView> mAdViews = new HashMap<>();
    private final Map<String, String> mAdViewPositions = new HashMap<>();
    private final Map<String, Point> mAdViewOffsets = new HashMap<>();
    private final Map<String, MaxInterstitialAd> mInterstitials = new HashMap<>();
    private final Map<String, MaxRewardedAd> mRewardedAds = new HashMap<>();

    public static synchronized MaxUnityAdManager getInstance() {
        if (instance == null) instance = new MaxUnityAdManager();
        return instance;
    }

    public void createBanner(String adUnitId, String position) {
        createAdView(adUnitId, AppLovinSdkUtils.isTablet(UnityPlayer.currentActivity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER, position);
    }

    public void createMRec(String adUnitId, String position) {
        createAdView(adUnitId, MaxAdFormat.MREC, position);
    }

    /** A view already in the map keeps the position and offset stored with it; a new one is placed at the given one. */
    private void createAdView(String adUnitId, MaxAdFormat format, String position) {
        Activity activity = UnityPlayer.currentActivity;
        MaxAdView view = mAdViews.get(adUnitId);
        if (view == null) {
            view = new MaxAdView(adUnitId, format, AppLovinSdk.getInstance(activity), activity);
            view.setListener(this);
            view.setRevenueListener(this);
            view.setAdReviewListener(this);
            mAdViews.put(adUnitId, view);
            mAdViewPositions.put(adUnitId, position);
            mAdViewOffsets.put(adUnitId, new Point());
        }
        String at = mAdViewPositions.get(adUnitId);
        Point offset = mAdViewOffsets.get(adUnitId);
        System.out.println("MaxUnityAdManager: " + adUnitId + " at " + at + " offset " + offset.x + "," + offset.y);
        if (view.getParent() == null) {
            int vertical = at.startsWith("top") ? Gravity.TOP : at.startsWith("bottom") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
            int horizontal = at.endsWith("left") ? Gravity.LEFT : at.endsWith("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, vertical | horizontal);
            params.leftMargin = offset.x;
            params.topMargin = offset.y;
            activity.addContentView(view, params);
        }
        view.loadAd();
    }

    public void loadInterstitial(String adUnitId) {
        interstitial(adUnitId).loadAd();
    }

    public void showInterstitial(String adUnitId) {
        interstitial(adUnitId).showAd();
    }

    public void loadRewardedAd(String adUnitId) {
        rewarded(adUnitId).loadAd();
    }

    public void showRewardedAd(String adUnitId) {
        rewarded(adUnitId).showAd();
    }

    private MaxInterstitialAd interstitial(String adUnitId) {
        MaxInterstitialAd ad = mInterstitials.get(adUnitId);
        if (ad == null) {
            ad = new MaxInterstitialAd(adUnitId, AppLovinSdk.getInstance(UnityPlayer.currentActivity), UnityPlayer.currentActivity);
            ad.setListener(this);
            ad.setRevenueListener(this);
            ad.setAdReviewListener(this);
            mInterstitials.put(adUnitId, ad);
        }
        return ad;
    }

    private MaxRewardedAd rewarded(String adUnitId) {
        MaxRewardedAd ad = mRewardedAds.get(adUnitId);
        if (ad == null) {
            ad = MaxRewardedAd.getInstance(adUnitId, AppLovinSdk.getInstance(UnityPlayer.currentActivity), UnityPlayer.currentActivity);
            ad.setListener(this);
            ad.setRevenueListener(this);
            ad.setAdReviewListener(this);
            mRewardedAds.put(adUnitId, ad);
        }
        return ad;
    }

    private static void forward(String event, Object... args) {
        StringBuilder text = new StringBuilder("MaxUnityAdManager." + event + "(");
        for (int i = 0; i < args.length; i++) text.append(i == 0 ? "" : ", ").append(args[i]);
        System.out.println(text.append(")"));
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        forward("onAdLoaded", ad);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        forward("onAdLoadFailed", adUnitId, error);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        forward("onAdDisplayed", ad);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        forward("onAdDisplayFailed", ad, error);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        forward("onAdHidden", ad);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        forward("onAdClicked", ad);
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        forward("onAdExpanded", ad);
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        forward("onAdCollapsed", ad);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        forward("onUserRewarded", ad, reward);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        forward("onAdRevenuePaid", ad);
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        forward("onCreativeIdGenerated", creativeId, ad);
    }
}
