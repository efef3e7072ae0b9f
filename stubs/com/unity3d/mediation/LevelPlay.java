// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): its version, and the part
// of it that the game's scripts call. init takes the app key and the networks' settings, a JSON object keyed by
// network name, e.g. {"crackletech":{"adapter":"CrackleTech","interstitial":{"adUnitId":"/1234/INT_1_1",
// "floorPrice":"150","parameters":{"test":"true"}},"rewarded":{...},"banner":{...}}}, and starts each network's
// custom adapter, made by class name: com.ironsource.adapters.custom.<network>.<adapter>CustomAdapter. A load
// makes the network's <adapter>CustomInterstitial, CustomRewardedVideo or CustomBanner and gives it that format's
// settings as text. Every callback an adapter gives is printed ("levelplay: crackletech
// InterstitialAdListener.onAdLoadSuccess()"); a loaded banner's view is put on the activity. No waterfall or
// auction: each load goes to the network it names; a show with no ad available fails with code 509.
// A network whose settings name a "network" instead, e.g. {"pubmatic":{"network":"PubMatic","publisherId":"156276",
// "profileId":"1165","interstitial":{"adUnitId":"..."}}}, is one of LevelPlay's network adapters:
// com.ironsource.adapters.<network>.<network>Adapter, started with the app's meta data (setMetaData), and its ads
// com.ironsource.adapters.<network>.interstitial.<network>InterstitialAdapter and .rewarded.<network>RewardedAdapter,
// each of which first gives its bidding data (printed) for the auction: the winning bid, handed to the ad's load as
// serverData, is the backend's levelplay/<network>/<format>.bid (format interstitial or rewarded; no such file: no bid).
package com.unity3d.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
import com.ironsource.mediationsdk.bidding.BiddingDataCallback;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseAdapter;
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseInterstitial;
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

public class LevelPlay {
    private static JSONObject networks = new JSONObject();
    private static Boolean consent;
    private static final Map<String, Object> adapters = new HashMap<>();
    private static final Map<String, String> metaData = new HashMap<>();
    private static boolean adaptersDebug;
    /** The latest ad of each network and format ("crackletech interstitial"), with the listener it was loaded with. */
    private static final Map<String, Object> ads = new HashMap<>(), listeners = new HashMap<>();

    public static String getSdkVersion() {
        return "8.4.0";
    }

    public static void init(Context context, String appKey, String settings) throws Exception {
        networks = new JSONObject(settings);
        for (Iterator<String> names = networks.keys(); names.hasNext(); ) {
            String network = names.next();
            Object made = make(network, "Adapter");
            adapters.put(network, made);
            NetworkInitializationListener started = listener(NetworkInitializationListener.class, network, null);
            if (made instanceof LevelPlayBaseAdapter) {
                LevelPlayBaseAdapter adapter = (LevelPlayBaseAdapter) made;
                System.out.println("levelplay: " + network + " adapter " + adapter.getAdapterVersion() + ", SDK " + adapter.getNetworkSDKVersion());
                metaData.forEach((key, value) -> adapter.setMetaData(key, Collections.singletonList(value)));
                adapter.init(data(networks.getJSONObject(network)), context, started);
                continue;
            }
            BaseAdapter adapter = (BaseAdapter) made;
            if (consent != null) adapter.setConsent(consent);
            adapter.init(data(networks.getJSONObject(network)), context, started);
        }
    }

    /** The network's adapter that init made. */
    public static Object networkAdapter(String network) {
        return adapters.get(network);
    }

    public enum AdFormat {
        INTERSTITIAL,
        REWARDED
    }

    /** A meta data value for the network adapters, those started already and those to come (LevelPlay_ChildDirected: COPPA). */
    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
        for (Object adapter : adapters.values()) {
            if (adapter instanceof LevelPlayBaseAdapter) ((LevelPlayBaseAdapter) adapter).setMetaData(key, Collections.singletonList(value));
        }
    }

    /** Whether the network adapters turn their network SDK's debug log on when they start it. */
    public static void setAdaptersDebug(boolean enabled) {
        adaptersDebug = enabled;
    }

    public static boolean isAdaptersDebugEnabled() {
        return adaptersDebug;
    }

    public static void setConsent(boolean consent) {
        LevelPlay.consent = consent;
        for (Object adapter : adapters.values()) {
            if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).setConsent(consent);
        }
    }

    public static void loadInterstitial(Context context, String network) throws Exception {
        BaseInterstitial<?> ad = (BaseInterstitial<?>) make(network, "Interstitial");
        InterstitialAdListener listener = keep(network, "interstitial", ad, InterstitialAdListener.class, null);
        auction(ad, network, "interstitial", context, data -> ad.loadAd(data, context, listener));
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
        RewardedVideoAdListener listener = keep(network, "rewarded", ad, RewardedVideoAdListener.class, null);
        auction(ad, network, "rewarded", context, data -> ad.loadAd(data, context, listener));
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

    public static void destroyInterstitial(String network) {
        BaseInterstitial<?> ad = (BaseInterstitial<?>) ads.remove(network + " interstitial");
        if (ad != null) ad.destroyAd(data(network, "interstitial"));
    }

    public static void destroyRewardedVideo(String network) {
        BaseRewardedVideo<?> ad = (BaseRewardedVideo<?>) ads.remove(network + " rewarded");
        if (ad != null) ad.destroyAd(data(network, "rewarded"));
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
        JSONObject settings = networks.getJSONObject(network);
        String unit = kind.equals("Adapter") ? "" : kind.replace("Video", "");
        Class<?> type = Class.forName(settings.has("network")
                ? "com.ironsource.adapters." + network + "." + (unit.isEmpty() ? "" : unit.toLowerCase() + ".") + settings.getString("network") + unit + "Adapter"
                : "com.ironsource.adapters.custom." + network + "." + settings.getString("adapter") + "Custom" + kind);
        return kind.equals("Adapter") ? type.getConstructor().newInstance()
                : type.getConstructor(NetworkSettings.class).newInstance(new NetworkSettings(network));
    }

    private static <T> T keep(String network, String format, Object ad, Class<T> type, Activity activity) {
        T listener = listener(type, network, activity);
        ads.put(network + " " + format, ad);
        listeners.put(network + " " + format, listener);
        return listener;
    }

    /**
     * A network adapter's ad gives its bidding data, and loads with the winning bid: the backend's
     * levelplay/NETWORK/FORMAT.bid, asked for with the token (no file: no bid); without bidding data it loads with no
     * bid. A custom network's ad loads at once.
     */
    private static void auction(Object ad, String network, String format, Context context, Consumer<AdData> load) {
        AdData data = data(network, format);
        BiddingDataCallback bidding = new BiddingDataCallback() {
            @Override
            public void onSuccess(Map<String, Object> biddingData) {
                System.out.println("levelplay: " + network + " BiddingDataCallback.onSuccess(" + biddingData + ")");
                Handler main = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    String bid = null;
                    try (InputStream in = new URL(System.getProperty("backend") + "levelplay/" + network + "/" + format + ".bid?token="
                            + URLEncoder.encode(String.valueOf(biddingData.get("token")), "UTF-8")).openStream()) {
                        bid = new String(in.readAllBytes(), "UTF-8");
                    } catch (Exception noBid) {
                    }
                    String serverData = bid;
                    main.post(() -> load.accept(new AdData(serverData, data.getConfiguration())));
                }).start();
            }

            @Override
            public void onFailure(String error) {
                System.out.println("levelplay: " + network + " BiddingDataCallback.onFailure(" + error + ")");
                load.accept(data);
            }
        };
        if (ad instanceof LevelPlayBaseInterstitial) ((LevelPlayBaseInterstitial<?>) ad).collectBiddingData(data, context, bidding);
        else if (ad instanceof LevelPlayBaseRewardedVideo) ((LevelPlayBaseRewardedVideo<?>) ad).collectBiddingData(data, context, bidding);
        else load.accept(data);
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
