package com.mibefen.unity.mediation.max;

import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;
import p.haeg.mediation.ClassAvailability;

/** Finds the MAX Unity plug-in's ad manager and the names of the maps it keeps its ads in. */
public class AHMaxUnityHelper {
    /**
     * The class is looked up by name, so its absence simply means the MAX plug-in isn't
     * integrated.
     */
    private static final String MAX_UNITY_AD_MANAGER = "com.applovin.mediation.unity.MaxUnityAdManager";
    private static final AHMaxUnityHelper instance = new AHMaxUnityHelper();

    private final MaxAdManager adManager = new MaxAdManager();

    public static AHMaxUnityHelper getInstance() {
        return instance;
    }

    public boolean isIsMaxMediationIntegrated() {
        return ClassAvailability.isAvailable(MAX_UNITY_AD_MANAGER);
    }

    public MaxAdManager getAdManager() {
        return adManager;
    }

    public static class MaxAdManager {
        /**
         * These are private field names inside the plug-in's manager, read by reflection; they
         * must match its fields exactly.
         */
        public String bannerViewsName = "mAdViews";
        public String bannerPositionName = "mAdViewPositions";
        public String bannerOffsetName = "mAdViewOffsets";
        public String interstitialsName = "mInterstitials";
        public String rewardedName = "mRewardedAds";

        /** The plug-in's manager (its getInstance), or null. */
        public Object getMaxUnityAdManager() {
            try {
                // Gives null when the class or its getInstance is missing, or when the call itself
                // throws.
                return Class.forName(MAX_UNITY_AD_MANAGER).getMethod("getInstance").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }

        public AppLovinSdk getAppLovinSdk() {
            // The current Unity activity serves as the context.
            return AppLovinSdk.getInstance(UnityPlayer.currentActivity);
        }
    }
}
