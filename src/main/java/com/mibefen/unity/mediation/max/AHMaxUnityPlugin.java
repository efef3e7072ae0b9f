/*
 * Creates AppLovin MAX ad objects (banner or leader, MREC, interstitial, rewarded) and stores them
 * in the Unity MAX ad manager's own per-unit-id maps, which it reaches by reflection using field
 * names held by the helper's ad manager. Each new ad gets that manager as its revenue and review
 * listener, while its main listener is whatever MibeFen's add method returns. Creation is skipped
 * whenever the map already holds an entry for the unit id, so for MibeFen to see an ad, the watch
 * call must come before any other code puts that unit id in the map. unwatch finds the stored ad
 * in the same maps and hands it to MibeFen's matching remove method. Most failures end in a
 * debug-only log line and an early return.
 */
package com.mibefen.unity.mediation.max;

import android.graphics.Point;
import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.unity.mediation.AHUnityMediators;
import com.mibefen.unity.mediation.utils.Logger;
import com.mibefen.unity.mediation.utils.ReflectionUtils;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AHMaxUnityPlugin {
    /**
     * Inserts an underscore between a lowercase letter and the run of uppercase letters after it,
     * then lowercases the whole string. For example, "bottomCenter" becomes "bottom_Center" and
     * then "bottom_center", and "topLEFT" becomes "top_left". A string already in snake case comes
     * back unchanged, and null or empty input is returned as is.
     */
    private String camelToSnakeCase(String str) {
        if (str == null || TextUtils.isEmpty(str)) {
            return str;
        }
        return str.replaceAll("([a-z])([A-Z]+)","$1_$2").toLowerCase();
    }

    /**
     * Shared path for banner, leader and MREC views. It reads three manager maps (views,
     * positions, offsets), and all three must resolve before anything is written, so a missing
     * later map leaves the earlier ones untouched. The float overloads pass offsetDp already
     * converted to pixels by dpToPx, and the string overloads pass (0,0).
     */
    private void watchAdView(String adUnitId,
                             MaxAdFormat adFormat,
                             String adPosition,
                             Point offsetDp) {
        try {
            Object maxInstance = ReflectionUtils.getObjectUsingParameterName(
                    AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                    AHMaxUnityHelper.getInstance().getAdManager().bannerViewsName, Map.class);

            // A null here means the reflection lookup did not find the map. The method returns
            // before any object is created.
            if (maxInstance == null) {
                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.e("[2022] Couldn't Watch MAX Banner: " + adUnitId);

                return;
            }

            Map<String, MaxAdView> maxVisibleAdViews = (Map<String, MaxAdView>) maxInstance;

            maxInstance = ReflectionUtils.getObjectUsingParameterName(
                    AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                    AHMaxUnityHelper.getInstance().getAdManager().bannerPositionName, Map.class);

            if (maxInstance == null) {
                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.e("[2023] Couldn't Watch MAX Banner: " + adUnitId);

                return;
            }

            Map<String, String> adViewPositions = (Map<String, String>) maxInstance;

            maxInstance = ReflectionUtils.getObjectUsingParameterName(
                    AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                    AHMaxUnityHelper.getInstance().getAdManager().bannerOffsetName, Map.class);

            if (maxInstance == null) {
                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.e("[2024] Couldn't Watch MAX Banner: " + adUnitId);

                return;
            }

            Map<String, Point> adViewOffsets = (Map<String, Point>) maxInstance;

            // Any existing entry, whether the manager created it or an earlier watch call did,
            // stops creation. The entry is neither replaced nor re-wrapped, and only the "already
            // under watch" line is logged.
            maxInstance = maxVisibleAdViews.get(adUnitId);

            MaxAdView adViewToWatch = null;

            if (maxInstance == null) {
               // The view is built with the manager's own SDK instance and the current Unity
               // activity, so it shares configuration with ads the manager creates itself.
               adViewToWatch = new MaxAdView(adUnitId, adFormat,
                       AHMaxUnityHelper.getInstance().getAdManager().getAppLovinSdk(),
                       UnityPlayer.currentActivity);

                // Revenue and review events go straight to the manager, bypassing MibeFen. The
                // casts assume the manager implements both interfaces; a failed cast lands in the
                // catch below.
                adViewToWatch.setRevenueListener((MaxAdRevenueListener) AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager());
                adViewToWatch.setAdReviewListener((MaxAdReviewListener) AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager());

                adViewToWatch.setExtraParameter("allow_pause_auto_refresh_immediately","true");

                // Position and offset are stored under the same key before the listener is wired
                // and before the view is added. If addBannerView throws, these two maps keep
                // entries for a unit id that has no view. The position is stored snake-cased, so
                // "topLeft" is saved as "top_left".
                adViewPositions.put(adUnitId, camelToSnakeCase(adPosition));
                adViewOffsets.put(adUnitId, offsetDp);

                // The listener passed to MAX is the one MibeFen returns for the ad manager, so
                // MAX callbacks pass through that object before reaching the manager.
                adViewToWatch.setListener((MaxAdViewAdListener) MibeFen.addBannerView(
                        AdSdk.MAX,
                        adViewToWatch,
                        AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                        AHUnityMediators.ahAnalyze));

                // The view enters the map only after all its listeners are set, so the manager
                // finds it already wired when it looks it up by unit id.
                maxVisibleAdViews.put(adUnitId, adViewToWatch);

                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.i("[2025] MibeFen is watching MAX Banner: " + adUnitId);
            } else if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2026] Banner is Already Under Watch or Was Created Before: " + adUnitId);
        } catch (Exception e) {
            // Any exception is swallowed here, including reflection failures, cast failures and
            // errors from the view constructor. With debug logging off, the caller gets no signal
            // at all.
            if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2027] Couldn't Watch MAX Banner: " + adUnitId);
        }
    }

    /**
     * Stops MibeFen from watching the ad stored under this unit id. The entry itself stays in the
     * manager's map. A missing entry still logs the "stop watching" message.
     */
    public void unwatch(AdFormat adFormat, String adUnitId) {
        // Unlike the watch methods, unwatch has no try/catch. An exception from reflection or from
        // MibeFen's remove methods reaches the caller.
        if (!AHMaxUnityHelper.getInstance().isIsMaxMediationIntegrated()) {
            if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2014] Couldn't Watch MAX unwatch: " + adFormat + ", adUnitId: " + adUnitId);

            return;
        }

        // A null adFormat makes this switch throw a NullPointerException, as Java requires for
        // enum switches.
        switch (adFormat) {
            case BANNER: {
                // Only the views map is read. Position and offset entries written by watchAdView
                // stay as they are.
                Object maxInstance = ReflectionUtils.getObjectUsingParameterName(
                        AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                        AHMaxUnityHelper.getInstance().getAdManager().bannerViewsName, Map.class);

                if (maxInstance == null) {
                    if (AHUnityMediators.isPublisherRunOnDebug)
                        Logger.INSTANCE.e("[2015] Couldn't Watch MAX unwatch: " + adFormat + ", adUnitId: " + adUnitId);

                    return;
                }

                Map<String, MaxAdView> maxVisibleAdViews = (Map<String, MaxAdView>) maxInstance;

                // The view found here may have been created by the manager rather than by
                // watchAdView. It is passed to MibeFen either way.
                MaxAdView adViewToUnWatch = maxVisibleAdViews.get(adUnitId);
                if (adViewToUnWatch != null)
                    MibeFen.removeBannerView(adViewToUnWatch);

                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.i("[2016] MibeFen is stop watching MAX Banner Ad: " + adUnitId);
            }
            break;
            case INTERSTITIAL: {
                Object maxInstance = ReflectionUtils.getObjectUsingParameterName(
                        AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                        AHMaxUnityHelper.getInstance().getAdManager().interstitialsName, Map.class);

                if (maxInstance == null) {
                    if (AHUnityMediators.isPublisherRunOnDebug)
                        Logger.INSTANCE.e("[2017] Couldn't Watch MAX unwatch: " + adFormat + ", adUnitId: " + adUnitId);

                    return;
                }

                Map<String, MaxInterstitialAd> maxInterstitialAds = (Map<String, MaxInterstitialAd>) maxInstance;

                // Same lookup-and-remove pattern as the banner case, using the interstitials map.
                MaxInterstitialAd interstitialAdToUnWatch = maxInterstitialAds.get(adUnitId);
                if (interstitialAdToUnWatch != null)
                    MibeFen.removeInterstitial(interstitialAdToUnWatch);

                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.i("[2018] MibeFen is stop watching MAX Interstitial Ad: " + adUnitId);
            }
            break;
            case REWARDED: {
                Object maxInstance = ReflectionUtils.getObjectUsingParameterName(
                        AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                        AHMaxUnityHelper.getInstance().getAdManager().rewardedName, Map.class);

                if (maxInstance == null) {
                    if (AHUnityMediators.isPublisherRunOnDebug)
                        Logger.INSTANCE.e("[2019] Couldn't Watch MAX unwatch: " + adFormat + ", adUnitId: " + adUnitId);

                    return;
                }

                Map<String, MaxRewardedAd> maxRewardedAds = (Map<String, MaxRewardedAd>) maxInstance;

                // Same pattern again, using the rewarded map.
                MaxRewardedAd rewardedAdToUnWatch = maxRewardedAds.get(adUnitId);
                if (rewardedAdToUnWatch != null)
                    MibeFen.removeRewardedAd(rewardedAdToUnWatch);

                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.i("[2020] MibeFen is stop watching MAX Rewarded Ad: " + adUnitId);
            }
            break;
            // Any other format is only logged. Nothing is looked up or removed.
            default:
                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.e("[2021] Do Not Support AdFormat: " + adFormat + ", adUnitId: " + adUnitId);
        }
    }

    /**
     * Uses LEADER on tablets and BANNER otherwise, with a zero offset. The activity must be
     * non-null because both the tablet check and the view constructor use it. The caller's
     * position string is converted to snake case inside watchAdView.
     */
    public void watchBanner(String adUnitId, String adPosition) {
        if (UnityPlayer.currentActivity != null && AHMaxUnityHelper.getInstance().isIsMaxMediationIntegrated())
            watchAdView(adUnitId,
                    AppLovinSdkUtils.isTablet(UnityPlayer.currentActivity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER,
                    adPosition,
                    new Point(0,0));
        else if (AHUnityMediators.isPublisherRunOnDebug)
            Logger.INSTANCE.e("[2000] Couldn't Watch MAX Banner: " + adUnitId);
    }

    /**
     * Same create-if-absent pattern as watchAdView, but with a single map and no position or
     * offset state.
     */
    public void watchInterstitial(String adUnitId) {
        if (!AHMaxUnityHelper.getInstance().isIsMaxMediationIntegrated()) {
            if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2004] Couldn't Watch MAX Interstitial: " + adUnitId);

            return;
        }

        try {
            Object maxInstance = ReflectionUtils.getObjectUsingParameterName(
                    AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                    AHMaxUnityHelper.getInstance().getAdManager().interstitialsName, Map.class);

            // A missing interstitial map aborts before any ad object is created.
            if (maxInstance == null) {
                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.e("[2005] Couldn't Watch MAX Interstitial: " + adUnitId);

                return;
            }

            Map<String, MaxInterstitialAd> maxInterstitialAds = (Map<String, MaxInterstitialAd>) maxInstance;

            maxInstance = maxInterstitialAds.get(adUnitId);

            MaxInterstitialAd interstitialAdToWatch = null;

            if (maxInstance == null) {
                // The interstitial is built with the manager's SDK instance and the current Unity
                // activity. Unlike the banner overloads, this method does not check the activity
                // for null.
                interstitialAdToWatch = new MaxInterstitialAd(adUnitId, AHMaxUnityHelper.getInstance().getAdManager().getAppLovinSdk(),
                        UnityPlayer.currentActivity);

                interstitialAdToWatch.setRevenueListener((MaxAdRevenueListener) AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager());
                interstitialAdToWatch.setAdReviewListener((MaxAdReviewListener) AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager());

                // The interstitial listener comes from MibeFen.addInterstitial, mirroring the
                // banner case. Its cast to MaxAdListener fails into the catch if the returned
                // object does not implement it.
                interstitialAdToWatch.setListener((MaxAdListener) MibeFen.addInterstitial(
                        AdSdk.MAX,
                        interstitialAdToWatch,
                        AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                        AHUnityMediators.ahAnalyze));

                // The ad is put in the map only after all three listeners are set.
                maxInterstitialAds.put(adUnitId, interstitialAdToWatch);

                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.i("[2006] MibeFen is watching MAX Interstitial: " + adUnitId);
            } else if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2007] Interstitial is Already Under Watch or Was Created Before: " + adUnitId);
        } catch (Exception e) {
            if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2008] Couldn't Watch MAX Interstitial: " + adUnitId);
        }
    }

    /**
     * MREC has a single size, so there is no tablet check. The offset is zero, and the caller's
     * position is snake-cased in watchAdView.
     */
    public void watchMRec(String adUnitId, String adPosition) {
        if (!AHMaxUnityHelper.getInstance().isIsMaxMediationIntegrated()) {
            if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2002] Couldn't Watch MAX MRec: " + adUnitId);

            return;
        }

        watchAdView(adUnitId, MaxAdFormat.MREC, adPosition, new Point(0,0));
    }

    /**
     * Same create-if-absent pattern as watchInterstitial, but applied to the rewarded map.
     */
    public void watchRewarded(String adUnitId) {
        if (!AHMaxUnityHelper.getInstance().isIsMaxMediationIntegrated()) {
            if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2009] Couldn't Watch MAX Rewarded: " + adUnitId);

            return;
        }

        try {
            Object maxInstance = ReflectionUtils.getObjectUsingParameterName(
                    AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                    AHMaxUnityHelper.getInstance().getAdManager().rewardedName, Map.class);

            if (maxInstance == null) {
                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.e("[2010] Couldn't Watch MAX RewardedAd: " + adUnitId);

                return;
            }

            Map<String, MaxRewardedAd> maxRewardedAds = (Map<String, MaxRewardedAd>) maxInstance;

            maxInstance = maxRewardedAds.get(adUnitId);

            MaxRewardedAd adRewardedToWatch = null;

            if (maxInstance == null) {
                // The rewarded ad comes from MAX's static getInstance factory rather than a
                // constructor. The listeners set below are applied to whatever object that call
                // returns.
                adRewardedToWatch = MaxRewardedAd.getInstance(adUnitId, AHMaxUnityHelper.getInstance().getAdManager().getAppLovinSdk(),
                        UnityPlayer.currentActivity);

                adRewardedToWatch.setRevenueListener((MaxAdRevenueListener) AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager());
                adRewardedToWatch.setAdReviewListener((MaxAdReviewListener) AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager());

                // The MibeFen-returned listener must implement MaxRewardedAdListener so that MAX
                // can deliver reward callbacks through it.
                adRewardedToWatch.setListener((MaxRewardedAdListener) MibeFen.addRewardedAd(
                        AdSdk.MAX,
                        adRewardedToWatch,
                        AHMaxUnityHelper.getInstance().getAdManager().getMaxUnityAdManager(),
                        AHUnityMediators.ahAnalyze));

                // Stored only after wiring, so the manager's later lookups for this unit id find
                // the wrapped ad.
                maxRewardedAds.put(adUnitId, adRewardedToWatch);

                if (AHUnityMediators.isPublisherRunOnDebug)
                    Logger.INSTANCE.i("[2011] MibeFen is watching MAX Rewarded Ad: " + adUnitId);
            } else if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2012] Rewarded Ad is Already Under Watch or Was Created Before: " + adUnitId);
        } catch (Exception e) {
            if (AHUnityMediators.isPublisherRunOnDebug)
                Logger.INSTANCE.e("[2013] Couldn't Watch MAX RewardedAd: " + adUnitId);
        }
    }

    /**
     * The position is fixed to "top_left", which camelToSnakeCase leaves unchanged, so the offset
     * is measured from the top-left corner. Each coordinate is truncated to an int dp value and
     * then converted to pixels. For example, x = 12.7 becomes 12 dp, which is 24 px at a density
     * of 2.0.
     */
    public void watchMRec(String adUnitId, float adPositionX, float adPositionY) {
        if (UnityPlayer.currentActivity != null && AHMaxUnityHelper.getInstance().isIsMaxMediationIntegrated())
            watchAdView(adUnitId,
                    MaxAdFormat.MREC,
                    "top_left",
                    new Point(AppLovinSdkUtils.dpToPx(UnityPlayer.currentActivity, (int) adPositionX),
                            AppLovinSdkUtils.dpToPx(UnityPlayer.currentActivity, (int) adPositionY)));
        else if (AHUnityMediators.isPublisherRunOnDebug)
            Logger.INSTANCE.e("[2003] Couldn't Watch MAX MRec: " + adUnitId);
    }

    /**
     * Same conversion as the float MREC overload, with the tablet-dependent LEADER or BANNER
     * choice from the string banner overload. For example, (10.9, 50.2) becomes 10 dp and 50 dp
     * before the pixel conversion.
     */
    public void watchBanner(String adUnitId, float adPositionX, float adPositionY) {
        if (UnityPlayer.currentActivity != null && AHMaxUnityHelper.getInstance().isIsMaxMediationIntegrated())
            watchAdView(adUnitId,
                    AppLovinSdkUtils.isTablet(UnityPlayer.currentActivity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER,
                    "top_left",
                    new Point(AppLovinSdkUtils.dpToPx(UnityPlayer.currentActivity, (int) adPositionX),
                            AppLovinSdkUtils.dpToPx(UnityPlayer.currentActivity, (int) adPositionY)));
        else if (AHUnityMediators.isPublisherRunOnDebug)
            Logger.INSTANCE.e("[2001] Couldn't Watch MAX Banner: " + adUnitId);
    }
}
