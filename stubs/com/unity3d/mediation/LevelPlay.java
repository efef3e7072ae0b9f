// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): its version, and the part
// of it that the game's scripts call. init takes the app key and the networks' settings, a JSON object keyed by
// network name, e.g. {"crackletech":{"adapter":"CrackleTech","interstitial":{"adUnitId":"/1234/INT_1_1",
// "floorPrice":"150","parameters":{"test":"true"}},"rewarded":{...},"banner":{...}}}, and starts each network's
// custom adapter, made by class name: com.ironsource.adapters.custom.<network>.<adapter>CustomAdapter. A load
// makes the network's <adapter>CustomInterstitial, CustomRewardedVideo or CustomBanner and gives it that format's
// settings as text. Every callback an adapter gives is printed ("levelplay: crackletech
// InterstitialAdListener.onAdLoadSuccess()"); a loaded banner's view is put on the activity. No waterfall or
// auction: each load goes to the network it names; a show with no ad available fails with code 509.
package com.unity3d.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class LevelPlay {
    private static JSONObject networks = new JSONObject();
    private static Boolean consent;
    private static final Map<String, BaseAdapter> adapters = new HashMap<>();
    /** The latest ad of each network and format ("crackletech interstitial"), with the listener it was loaded with. */
    private static final Map<String, Object> ads = new HashMap<>(), listeners = new HashMap<>();

    public static String getSdkVersion() {
        return "8.4.0";
    }

    public static void init(Context context, String appKey, String settings) throws Exception {
        networks = new JSONObject(settings);
        for (Iterator<String> names = networks.keys(); names.hasNext(); ) {
            String network = names.next();
            BaseAdapter adapter = (BaseAdapter) make(network, "Adapter");
            adapters.put(network, adapter);
            if (consent != null) adapter.setConsent(consent);
            adapter.init(data(networks.getJSONObject(network)), context, listener(NetworkInitializationListener.class, network, null));
        }
    }

    public static void setConsent(boolean consent) {
        LevelPlay.consent = consent;
        for (BaseAdapter adapter : adapters.values()) adapter.setConsent(consent);
    }

    public static void loadInterstitial(Context context, String network) throws Exception {
        BaseInterstitial<?> ad = (BaseInterstitial<?>) make(network, "Interstitial");
        ad.loadAd(data(network, "interstitial"), context, keep(network, "interstitial", ad, InterstitialAdListener.class, null));
    }

    public static boolean isInterstitialReady(String network) {
        BaseInterstitial<?> ad = (BaseInterstitial<?>) ads.get(network + " interstitial");
        return ad != null && ad.isAdAvailable(data(network, "interstitial"));
    }

    public static void showInterstitial(Activity activity, String network) {
        InterstitialAdListener listener = (InterstitialAdListener) listeners.get(network + " interstitial");
        if (!isInterstitialReady(network)) {
            listener(InterstitialAdListener.class, network, null).onAdShowFailed(509, "No ads to show");
            return;
        }
        ((BaseInterstitial<?>) ads.get(network + " interstitial")).showAd(data(network, "interstitial"), activity, listener);
    }

    public static void loadRewardedVideo(Context context, String network) throws Exception {
        BaseRewardedVideo<?> ad = (BaseRewardedVideo<?>) make(network, "RewardedVideo");
        ad.loadAd(data(network, "rewarded"), context, keep(network, "rewarded", ad, RewardedVideoAdListener.class, null));
    }

    public static boolean isRewardedVideoReady(String network) {
        BaseRewardedVideo<?> ad = (BaseRewardedVideo<?>) ads.get(network + " rewarded");
        return ad != null && ad.isAdAvailable(data(network, "rewarded"));
    }

    public static void showRewardedVideo(Activity activity, String network) {
        RewardedVideoAdListener listener = (RewardedVideoAdListener) listeners.get(network + " rewarded");
        if (!isRewardedVideoReady(network)) {
            listener(RewardedVideoAdListener.class, network, null).onAdShowFailed(509, "No ads to show");
            return;
        }
        ((BaseRewardedVideo<?>) ads.get(network + " rewarded")).showAd(data(network, "rewarded"), activity, listener);
    }

    /** Loads a banner of that size; the view the adapter hands back is put on the activity. */
    public static void loadBanner(Activity activity, String network, ISBannerSize size) throws Exception {
        BaseBanner<?> ad = (BaseBanner<?>) make(network, "Banner");
        ad.loadAd(data(network, "banner"), activity, size, keep(network, "banner", ad, BannerAdListener.class, activity));
    }

    public static void destroyBanner(String network) {
        BaseBanner<?> ad = (BaseBanner<?>) ads.remove(network + " banner");
        if (ad != null) ad.destroyAd(data(network, "banner"));
        View view = (View) listeners.remove(network + " banner view");
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }

    private static Object make(String network, String kind) throws Exception {
        String adapter = networks.getJSONObject(network).getString("adapter");
        Class<?> type = Class.forName("com.ironsource.adapters.custom." + network + "." + adapter + "Custom" + kind);
        return kind.equals("Adapter") ? type.getConstructor().newInstance()
                : type.getConstructor(NetworkSettings.class).newInstance(new NetworkSettings(network));
    }

    private static <T> T keep(String network, String format, Object ad, Class<T> type, Activity activity) {
        T listener = listener(type, network, activity);
        ads.put(network + " " + format, ad);
        listeners.put(network + " " + format, listener);
        return listener;
    }

    /** A network's settings for one format, as the text its adapter reads. */
    private static AdData data(String network, String format) {
        JSONObject settings = networks.optJSONObject(network);
        return data(settings == null ? null : settings.optJSONObject(format));
    }

    private static AdData data(JSONObject settings) {
        Map<String, Object> configuration = new HashMap<>();
        if (settings != null) {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                configuration.put(key, String.valueOf(settings.opt(key)));
            }
        }
        return new AdData(configuration);
    }

    /** Prints each callback; a banner's view is put on the activity when it loads. */
    private static <T> T listener(Class<T> type, String network, Activity activity) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString": return "levelplay " + network + " " + type.getSimpleName();
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) {
                shown.add(arg instanceof View ? arg.getClass().getSimpleName()
                        : arg instanceof ViewGroup.LayoutParams ? ((ViewGroup.LayoutParams) arg).width + "x" + ((ViewGroup.LayoutParams) arg).height
                        : String.valueOf(arg));
            }
            System.out.println("levelplay: " + network + " " + type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
            if (activity != null && method.getName().equals("onAdLoadSuccess")) {
                View view = (View) args[0];
                listeners.put(network + " banner view", view);
                activity.runOnUiThread(() -> activity.addContentView(view, (FrameLayout.LayoutParams) args[1]));
            }
            return null;
        }));
    }
}
