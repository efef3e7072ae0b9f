/*
 * Central registry for per-network ad handling. It reads feature flags, supported-network and
 * native-support JSON, adapter definitions and pattern settings from ConfigRepository. It then
 * builds and caches one adapter config object and one ad wrapper per network and format pair on
 * first request. getAdapter and getAdWrapper look in their two-level maps and fall back to
 * createAdapter or createAdWrapper, which store what they build. isAdFormatSupported checks a pair
 * against the loaded flags and the adapter compatibility checker, and reports pairs that fail.
 * reload clears both caches and reruns the constructor's load sequence under the shared LOCK.
 */
package p.haeg.mediation;

import android.text.TextUtils;

import com.mibefen.sdk.adapter.AdapterMismatchListener;
import com.mibefen.sdk.configuration.model.AdapterStatus;
import com.mibefen.sdk.configuration.model.adapter.RefAdapterConfigDetails;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    /**
     * Guards the first construction in getInstance and the whole of reload; no other method takes
     * it.
     */
    public static final Object LOCK = new Object();

    /**
     * Set once by getInstance. reload refreshes this object's state rather than replacing it.
     */
    public static AdManager instance;

    /**
     * Turns each element of the adapters array into a RefAdapterConfigDetails.
     */
    public final Gson gson = new GsonBuilder().create();

    /**
     * Created on the first loadSplConfig and then reused; load is called on it again at each
     * reload.
     */
    public SplPatternHolder splHolder;
    public AdSettings adSettings;
    /**
     * Maps network to format to the adapter config object built by createAdapter. An inner map may
     * be null, because getAdapter inserts a null placeholder for a network before anything is
     * built for it.
     */
    public final Map<AdSdk, Map<AdFormat, Object>> adSdkInstances = new HashMap<>();
    /**
     * Maps network to format to the wrapper built by createAdWrapper, with the same
     * null-placeholder rule as adSdkInstances.
     */
    public final Map<AdSdk, Map<AdFormat, AdWrapper>> adFormatWrappers = new HashMap<>();

    /**
     * Adapter definitions keyed by ad format. A later array entry for the same format replaces an
     * earlier one. reload does not clear this map, so formats absent from a new config keep their
     * old entry.
     */
    public final Map<AdFormat, RefAdapterConfigDetails> adapterConfigs = new HashMap<>();


    /**
     * Maps a network's lower-case name to a JSON array. A network without an array here fails
     * isAdFormatSupported.
     */
    public JSONObject nativeAdSupport;
    /**
     * Maps a network's lower-case name to a boolean enable flag, read by isAdSdkSupported. It is
     * an empty object after a failed load.
     */
    public JSONObject adSupport;
    /**
     * Taken from the e flag of the exc object under the f key. It stays false unless that load
     * succeeds.
     */
    public boolean exceptionEnabled;
    /**
     * Stays true until updateNativeSupportState finds at least one key in nativeAdSupport. It is
     * passed on to verifyAdapters.
     */
    public boolean nativeSupportEmpty = true;

    /**
     * Loading order matters: updateNativeSupportState recomputes nativeSupportEmpty from the native
     * support config just loaded, before applyConfig receives it. With load false, every field
     * stays null or empty and getPattern would throw until reload runs.
     */
    public AdManager(boolean load) {
        if (load) {
            loadExceptionConfig();
            loadNativeAdSupport();
            loadAdSupportConfig();
            loadAdapterConfigs();
            updateNativeSupportState();
            // A null callback is passed because the constructor has nothing to schedule; only
            // adapter verification runs.
            applyConfig(nativeSupportEmpty, null);
            initAdSettings();
            loadSplConfig();
        }
    }

    /**
     * Lazy singleton with double-checked locking on LOCK. The load flag matters only on the call
     * that creates the instance; later calls return that instance whatever flag they pass.
     * Example: after getInstance(false) runs first, getDefaultInstance() still returns the
     * unloaded instance until reload is called.
     */
    public static AdManager getInstance(boolean load) {
        if (instance == null) {
            synchronized (LOCK) {
                // Second check inside the lock, so two threads that both pass the first check
                // build only one instance.
                if (instance == null) {
                    instance = new AdManager(load);
                }
            }
        }
        return instance;
    }

    public static AdManager getDefaultInstance() {
        // Shorthand for getInstance(true). isAdFormatSupported also calls it when building its
        // report text.
        return AdManager.getInstance(true);
    }

    public String getSdkVersion(AdSdk config) {
        return AdapterCompatibilityChecker.INSTANCE.getSdkVersion(config);
    }


    /**
     * Returns the cached adapter for the pair, or builds one. For unsupported pairs createAdapter
     * returns null without caching, so each such request goes through createAdapter again. A pair
     * whose cached value is null, such as MESON NATIVE, returns null straight from the cache.
     */
    public Object getAdapter(AdSdk config, AdFormat format) {
        if (!adSdkInstances.containsKey(config)) {
            // Placeholder null inner map; createAdapter replaces it with a real map when it stores
            // the first adapter for this network.
            adSdkInstances.put(config, null);
        }
        if (adSdkInstances.get(config) != null && adSdkInstances.get(config).containsKey(format)) {
            return adSdkInstances.get(config).get(format);
        } else {
            return createAdapter(config, format);
        }
    }

    public Pattern getPattern() {
        return splHolder.getPattern();
    }


    /**
     * Reuses the same AdSettings object across reloads and calls init on it each time.
     */
    public final void initAdSettings() {
        if (adSettings == null) {
            adSettings = new AdSettings();
        }
        adSettings.init();
    }

    public final void loadAdSupportConfig() {
        try {
            adSupport = ConfigRepository.INSTANCE.getConfigReader().getJsonObjectByKey("ad_supported");
        } catch (Exception e) {
            // Any exception is logged and leaves an empty object, so isAdSdkSupported then returns
            // false for every network.
            adSupport = new JSONObject();
            SdkLogger.logException(e);
        }
    }

    /**
     * Deserializes each element of the adapters array from its JSON text. A JSONException stops
     * the loop and keeps the entries already added. Other exception types are not caught and
     * propagate to the caller.
     */
    public final void loadAdapterConfigs() {
        try {
            JSONArray jsonArray = ConfigRepository.INSTANCE.getConfigReader().getJsonArray("adapters");
            for (int i = 0; i < jsonArray.length(); i++) {
                RefAdapterConfigDetails adapterConfig = gson.fromJson(jsonArray.get(i).toString(), RefAdapterConfigDetails.class);
                adapterConfigs.put(adapterConfig.getAdFormat(), adapterConfig);
            }
        } catch (JSONException e) {
            SdkLogger.logException(e);
        }
    }

    public final void loadExceptionConfig() {
        try {
            JsonConfigReader reader = ConfigRepository.INSTANCE.getConfigReader();
            // A null reader returns early and, like any caught exception, leaves exceptionEnabled
            // at its previous value.
            if (reader == null) return;
            JSONObject exceptionHolder = reader.getJsonObjectByKey("f").optJSONObject("exc");
            // A missing exc object also leaves the flag untouched; optBoolean gives false when e
            // is absent.
            if (exceptionHolder != null) {
                exceptionEnabled = exceptionHolder.optBoolean("e");
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    public final void loadNativeAdSupport() {
        try {
            nativeAdSupport = ConfigRepository.INSTANCE.getConfigReader().getJsonObjectByKey("native_ad_support");
        } catch (Exception e) {
            // Same fallback as the ad support load. An empty object makes nativeSupportEmpty true
            // and fails every isAdFormatSupported check that gets past the network flag.
            nativeAdSupport = new JSONObject();
            SdkLogger.logException(e);
        }
    }

    public final void loadSplConfig() {
        if (splHolder == null) {
            splHolder = new SplPatternHolder();
        }
        // Each call feeds the current spl array to the same holder.
        splHolder.load(ConfigRepository.INSTANCE.getConfigReader().getJsonArray("spl"));
    }

    public boolean hasAdapterConfigs() {
        // True once loadAdapterConfigs has stored at least one definition; it is used in the
        // unsupported-network report.
        return adapterConfigs.size() > 0;
    }

    public boolean isExceptionEnabled() {
        return exceptionEnabled;
    }


    public long getCacheDurationMillis() {
        // Converts hours to milliseconds: 24 hours gives 24 * 60 * 60 * 1000 = 86,400,000 ms.
        return ConfigRepository.INSTANCE.getSettings().getCacheDurationHours() * 60 * 60 * 1000L;
    }


    public final void updateNativeSupportState() {
        // Example: {} gives true, and an object with any key gives false.
        nativeSupportEmpty = nativeAdSupport == null || nativeAdSupport.length() < 1;
    }

    /**
     * Builds the wrapper for a format from the network's wrapper config (getSdkConfig, not the
     * adapter config that createAdapter uses) and stores it. REWARDED and REWARDED_INTERSTITIAL
     * share RewardedAdWrapper. Any other format value leaves the wrapper null, and that null is
     * stored too, so getAdWrapper later returns it from the cache.
     */
    public final AdWrapper createAdWrapper(AdSdk config, AdFormat adFormat) {
        AdWrapper wrapper = null;
        switch (adFormat) {
            case BANNER:
                wrapper = new BannerAdWrapper(getSdkConfig(config));
                break;
            case INTERSTITIAL:
                wrapper = new InterstitialAdWrapper(getSdkConfig(config));
                break;
            case REWARDED:
            case REWARDED_INTERSTITIAL:
                wrapper = new RewardedAdWrapper(getSdkConfig(config));
                break;
            case NATIVE:
                wrapper = new NativeAdWrapper(getSdkConfig(config));
                break;
        }
        // Replaces the null placeholder that getAdWrapper may have inserted for this network.
        if (adFormatWrappers.get(config) == null) {
            adFormatWrappers.put(config, new HashMap<>());
        }
        adFormatWrappers.get(config).put(adFormat, wrapper);
        return wrapper;
    }

    public boolean isAdSdkSupported(AdSdk config) {
        if (adSupport == null) {
            return false;
        }
        // Looks the flag up by lower-case name; a missing key counts as unsupported.
        return adSupport.optBoolean(config.getLowerCaseName(), false);
    }



    /**
     * Checks run in order and stop at the first failure: the network flag, then a native support
     * array for the network, then the adapter status. Only a failure at the last check is tracked
     * and reported. The first two just return false, the first one with an optional debug log.
     */
    public boolean isAdFormatSupported(AdSdk config, AdFormat adFormat) {
        if (!isAdSdkSupported(config)) {
            if(AdQualityRegistry.INSTANCE.isDebugLogEnabled()){
                SdkLogger.logMessage("Ad Network[" + config.getDisplayName() + "+ Ad Format[" + adFormat + "] is disabled!");
            }
            return false;
        }
        if (nativeAdSupport.optJSONArray(config.getLowerCaseName()) == null) {
            return false;
        }
        // The version is read before the status check only for the report text below.
        String version = getSdkVersion(config);
        // COMPLETE is the only status that passes; any other status is treated as unsupported.
        if (AdapterCompatibilityChecker.INSTANCE.getAdapterStatus(config) == AdapterStatus.COMPLETE) {
            return true;
        }
        // Records the pair, then builds request data for the network with the requested format as
        // parent format and attaches it to an AD_NETWORK_NOT_SUPPORTED report.
        UnsupportedAdTracker.track(config, adFormat);
        AdRequestData adRequestData = new AdRequestData("", config);
        adRequestData.setParentAdFormat(adFormat);
        ErrorReporter.report(RequestType.AD_NETWORK_NOT_SUPPORTED, "Do not support Ad Network: " + config.getDisplayName() + "\n" +
                "With Version: " + version + "\n" +
                "On AH Version: 2.32.1\n" +
                "Ad Format: " + adFormat + "\n" +
                "Is Fresh Install: " + AdQualityRegistry.INSTANCE.isFreshInstall() + "\n" +
                "Is Initialization Done: " + AdQualityRegistry.INSTANCE.isInitializationDone() + "\n" +
                "Adapter Loaded? " + AdManager.getDefaultInstance().hasAdapterConfigs(), adRequestData);
        if(AdQualityRegistry.INSTANCE.isDebugLogEnabled()){
            SdkLogger.logMessage("Version of Ad Network[" + config.getDisplayName() + "] with Ad Format[" + adFormat + "] is not supported!");
        }
        return false;
    }

    /**
     * Same lookup as getAdapter but over adFormatWrappers. A null placeholder is inserted for a
     * new network, and a missing pair is built by createAdWrapper.
     */
    public AdWrapper getAdWrapper(AdSdk config, AdFormat adFormat) {
        if (!adFormatWrappers.containsKey(config)) {
            adFormatWrappers.put(config, null);
        }
        if (adFormatWrappers.get(config) != null && adFormatWrappers.get(config).containsKey(adFormat)) {
            return adFormatWrappers.get(config).get(adFormat);
        } else {
            return createAdWrapper(config, adFormat);
        }
    }

    /**
     * Holds LOCK for the whole refresh, so it cannot overlap the first construction in
     * getInstance; the methods that read the maps do not take the lock. Clearing both caches first
     * makes the next getAdapter or getAdWrapper build objects from the new network configs.
     */
    public void reload(Runnable callback) {
        synchronized (LOCK) {
            adSdkInstances.clear();
            adFormatWrappers.clear();

            loadExceptionConfig();
            loadNativeAdSupport();
            loadAdSupportConfig();
            loadAdapterConfigs();
            updateNativeSupportState();
            // Unlike the constructor, this passes the callback, which applyConfig hands to
            // ComponentProvider after verification.
            applyConfig(nativeSupportEmpty, callback);
            initAdSettings();
            loadSplConfig();
        }
    }



    public final JSONObject getSdkConfig(AdSdk policy) {
        // Wrapper-level JSON for a network; it feeds the AdWrapper subclasses built in
        // createAdWrapper.
        return ConfigRepository.INSTANCE.getAdNetworkConfigs().getWrapperConfig(policy);
    }

    public int getMaxStats() {
        // Falls back to 5 when dp_max_stats is not present in the config.
        return ConfigRepository.INSTANCE.getConfigReader().getInt("dp_max_stats", 5);
    }

    public final void applyConfig(boolean emptySupport, Runnable callback) {
        // Adapter verification runs only when the supported-network map has at least one key.
        if (adSupport != null && adSupport.length() > 0) {
            AdapterCompatibilityChecker.INSTANCE.verifyAdapters(nativeAdSupport, adSupport, emptySupport);
        }
        if (callback != null) {
            // The callback is wrapped in a TaskWrapper and submitted to ComponentProvider rather
            // than called here directly.
            ComponentProvider.getInstance().submit(new TaskWrapper(() -> callback.run()));
        }
    }

    public void setMismatchListener(AdapterMismatchListener listener) {
        AdapterCompatibilityChecker.INSTANCE.setMismatchListener(listener);
    }

    /**
     * Maps an adapter name to its network through the definition for the format. A null or empty
     * name, or no definition for the format, gives NONE. ADMOB and GAM are treated as
     * interchangeable: if the caller's network is one and the name resolves to the other, the
     * caller's network is returned. Example: config GAM with a name that resolves to ADMOB returns
     * GAM, while config MAX with the same name returns ADMOB.
     */
    public AdSdk getAdSdkByAdapter(AdSdk config, String adapterName, AdFormat adFormat) {
        if (TextUtils.isEmpty(adapterName)) {
            return AdSdk.NONE;
        }
        if (adapterConfigs.containsKey(adFormat)) {
            AdSdk adapterConfig = adapterConfigs.get(adFormat).getAdSdkByAdapterName(adapterName);
            if (config == AdSdk.ADMOB && adapterConfig == AdSdk.GAM) {
                return config;
            }
            if (config == AdSdk.GAM && adapterConfig == AdSdk.ADMOB) {
                return config;
            }
            return adapterConfig;
        } else {
            return AdSdk.NONE;
        }
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public long getAdCacheDuration() {
        // Converts days to milliseconds: 7 days gives 7 * 86,400,000 = 604,800,000 ms.
        return ConfigRepository.INSTANCE.getSettings().getAdCacheDurationDays() * 24 * 60 * 60 * 1000L;
    }

    /**
     * Builds the adapter config for a network and format from the network's adapter-level config
     * (getSdkConfigAlt) and caches it under the requested network. An inner default branch returns
     * null at once and skips the cache, so an unsupported pair is never stored.
     */
    public final Object createAdapter(AdSdk config, AdFormat frmt) {
        Object wrapper = null;
        switch (config) {
            case ADCOLONY:
                switch (frmt) {
                    case BANNER:
                        wrapper = new AdColonyBannerConfig(getSdkConfigAlt(AdSdk.ADCOLONY));
                        break;
                    case INTERSTITIAL:
                        wrapper = new AdColonyInterstitialConfig(getSdkConfigAlt(AdSdk.ADCOLONY));
                        break;
                    case REWARDED:
                        wrapper = new AdColonyRewardedConfig(getSdkConfigAlt(AdSdk.ADCOLONY));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case ADMOB:
                switch (frmt) {
                    case BANNER:
                        wrapper = new AdMobBannerConfig(getSdkConfigAlt(AdSdk.ADMOB));
                        break;
                    case INTERSTITIAL:
                        wrapper = new AdMobInterstitialAdapter(getSdkConfigAlt(AdSdk.ADMOB));
                        break;
                    case REWARDED:
                        wrapper = new RewardedAdConfig(getSdkConfigAlt(AdSdk.ADMOB));
                        break;
                    case REWARDED_INTERSTITIAL:
                        wrapper = new AdMobRewardedInterstitialConfig(getSdkConfigAlt(AdSdk.ADMOB));
                        break;
                    case NATIVE:
                        wrapper = new AdMobNativeConfig(getSdkConfigAlt(AdSdk.ADMOB));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case AMAZON:
                switch (frmt) {
                    case BANNER:
                        wrapper = new AmazonBannerConfig(getSdkConfigAlt(AdSdk.AMAZON));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case MAX:
            // MAX and APPLOVIN share the APPLOVIN classes and config, but the result is cached
            // under whichever of the two was requested.
            case APPLOVIN:
                switch (frmt) {
                    case BANNER:
                        wrapper = new AppLovinBannerConfig(getSdkConfigAlt(AdSdk.APPLOVIN));
                        break;
                    case INTERSTITIAL:
                        wrapper = new AppLovinInterstitialConfig(getSdkConfigAlt(AdSdk.APPLOVIN));
                        break;
                    case REWARDED:
                        wrapper = new AppLovinRewardedConfig(getSdkConfigAlt(AdSdk.APPLOVIN));
                        break;
                    case NATIVE:
                        wrapper = new AppLovinNativeConfig(getSdkConfigAlt(AdSdk.APPLOVIN));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case CHARTBOOST:
                switch (frmt) {
                    case BANNER:
                        wrapper = new ChartboostBannerConfig(getSdkConfigAlt(AdSdk.CHARTBOOST));
                        break;
                    case INTERSTITIAL:
                        wrapper = new ChartboostInterstitialConfig(getSdkConfigAlt(AdSdk.CHARTBOOST));
                        break;
                    case REWARDED:
                        wrapper = new ChartboostRewardedConfig(getSdkConfigAlt(AdSdk.CHARTBOOST));
                        break;

                    default:
                        return wrapper;
                }
                break;
            case FACEBOOK:
                switch (frmt) {
                    case BANNER:
                        wrapper = new FacebookBannerConfig(getSdkConfigAlt(AdSdk.FACEBOOK));
                        break;
                    case INTERSTITIAL:
                        wrapper = new FacebookInterstitialConfig(getSdkConfigAlt(AdSdk.FACEBOOK));
                        break;
                    case REWARDED:
                        wrapper = new FacebookRewardedConfig(getSdkConfigAlt(AdSdk.FACEBOOK));
                        break;
                    case NATIVE:
                        wrapper = new FacebookNativeConfig(getSdkConfigAlt(AdSdk.FACEBOOK));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case FYBER:
                switch (frmt) {
                    case BANNER:
                        wrapper = new FyberBannerConfig(getSdkConfigAlt(AdSdk.FYBER));
                        break;
                    case INTERSTITIAL:
                        wrapper = new FyberInterstitialConfig(getSdkConfigAlt(AdSdk.FYBER));
                        break;
                    case REWARDED:
                        wrapper = new FyberRewardedConfig(getSdkConfigAlt(AdSdk.FYBER));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case GAM:
                switch (frmt) {
                    case BANNER:
                        wrapper = new GamBannerConfig(getSdkConfigAlt(AdSdk.GAM));
                        break;
                    case INTERSTITIAL:
                        wrapper = new GamInterstitialConfig(getSdkConfigAlt(AdSdk.GAM));
                        break;
                    case REWARDED:
                        wrapper = new GamRewardedConfig(getSdkConfigAlt(AdSdk.GAM));
                        break;
                    case REWARDED_INTERSTITIAL:
                        wrapper = new GamRewardedInterstitialConfig(getSdkConfigAlt(AdSdk.GAM));
                        break;
                    case NATIVE:
                        wrapper = new GamNativeConfig(getSdkConfigAlt(AdSdk.GAM));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case IRONSOURCE:
                switch (frmt) {
                    case BANNER:
                        wrapper = new IronSourceBannerConfig(getSdkConfigAlt(AdSdk.IRONSOURCE));
                        break;
                    case INTERSTITIAL:
                        wrapper = new IronSourceInterstitialConfig(getSdkConfigAlt(AdSdk.IRONSOURCE));
                        break;
                    case REWARDED:
                        wrapper = new IronSourceRewardedConfig(getSdkConfigAlt(AdSdk.IRONSOURCE));
                        break;

                    default:
                        return wrapper;
                }
                break;
            case LEVELPLAY:
                // Accepts every format and passes it on by lower-case name; for example,
                // REWARDED_INTERSTITIAL becomes rewarded_interstitial.
                wrapper = new AdNetworkConfig2(getSdkConfigAlt(AdSdk.LEVELPLAY), frmt.name().toLowerCase());
                break;
            case INMOBI:
                switch (frmt) {
                    case BANNER:
                        wrapper = new InMobiBannerConfig(getSdkConfigAlt(AdSdk.INMOBI));
                        break;
                    case INTERSTITIAL:
                        wrapper = new AdMobInterstitialConfig(getSdkConfigAlt(AdSdk.INMOBI));
                        break;
                    case REWARDED:
                        wrapper = new AdMobRewardedConfig(getSdkConfigAlt(AdSdk.INMOBI));
                        break;
                    case NATIVE:
                        wrapper = new InMobiNativeConfig(getSdkConfigAlt(AdSdk.INMOBI));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case MESON:
                switch (frmt) {
                    case BANNER:
                        wrapper = new MesonBannerConfig(getSdkConfigAlt(AdSdk.MESON));
                        break;
                    case INTERSTITIAL:
                        wrapper = new MesonInterstitialConfig(getSdkConfigAlt(AdSdk.MESON));
                        break;
                    case REWARDED:
                        wrapper = new MesonRewardedConfig(getSdkConfigAlt(AdSdk.MESON));
                        break;
                    // NATIVE leaves the inner switch with the wrapper still null. Unlike the
                    // default branch, this null is then cached for MESON NATIVE.
                    case NATIVE:
                        break;
                    default:
                        return wrapper;
                }
                break;
            case MINTEGRAL:
                switch (frmt) {
                    case BANNER:
                        wrapper = new MintegralBannerConfig(getSdkConfigAlt(AdSdk.MINTEGRAL));
                        break;
                    case INTERSTITIAL:
                        wrapper = new MintegralInterstitialConfig(getSdkConfigAlt(AdSdk.MINTEGRAL));
                        break;
                    case REWARDED:
                        wrapper = new MintegralRewardedConfig(getSdkConfigAlt(AdSdk.MINTEGRAL));
                        break;
                    case NATIVE:
                        wrapper = new MintegralNativeConfig(getSdkConfigAlt(AdSdk.MINTEGRAL));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case PREBID:
                switch (frmt) {
                    case BANNER:
                        wrapper = new PrebidBannerConfig(getSdkConfigAlt(AdSdk.PREBID));
                        break;
                    case INTERSTITIAL:
                        wrapper = new PrebidInterstitialConfig(getSdkConfigAlt(AdSdk.PREBID));
                        break;
                    case REWARDED:
                        wrapper = new PrebidRewardedConfig(getSdkConfigAlt(AdSdk.PREBID));
                        break;
                    case NATIVE:
                        wrapper = new PrebidNativeConfig(getSdkConfigAlt(AdSdk.PREBID));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case PANGLE:
                switch (frmt) {
                    case BANNER:
                        wrapper = new PangleBannerConfig(getSdkConfigAlt(AdSdk.PANGLE));
                        break;
                    case INTERSTITIAL:
                        wrapper = new PangleInterstitialConfig(getSdkConfigAlt(AdSdk.PANGLE));
                        break;
                    case REWARDED:
                        wrapper = new PangleRewardedConfig(getSdkConfigAlt(AdSdk.PANGLE));
                        break;
                    case NATIVE:
                        wrapper = new PangleNativeConfig(getSdkConfigAlt(AdSdk.PANGLE));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case UNITY:
                switch (frmt) {
                    case BANNER:
                        wrapper = new UnityBannerConfig(getSdkConfigAlt(AdSdk.UNITY));
                        break;
                    case INTERSTITIAL:
                        wrapper = new InterstitialAdapter(getSdkConfigAlt(AdSdk.UNITY));
                        break;
                    case REWARDED:
                        wrapper = new UnityRewardedConfig(getSdkConfigAlt(AdSdk.UNITY));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case VUNGLE:
                switch (frmt) {
                    case BANNER:
                        wrapper = new VungleBannerConfig(getSdkConfigAlt(AdSdk.VUNGLE));
                        break;
                    case INTERSTITIAL:
                        wrapper = new VungleInterstitialConfig(getSdkConfigAlt(AdSdk.VUNGLE));
                        break;
                    case REWARDED:
                        wrapper = new VungleRewardedConfig(getSdkConfigAlt(AdSdk.VUNGLE));
                        break;
                    case NATIVE:
                        wrapper = new VungleNativeConfig(getSdkConfigAlt(AdSdk.VUNGLE));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case BIGO_ADS:
                switch (frmt) {
                    case BANNER:
                        wrapper = new BigoBannerConfig(getSdkConfigAlt(AdSdk.BIGO_ADS));
                        break;
                    case INTERSTITIAL:
                        wrapper = new BigoInterstitialConfig(getSdkConfigAlt(AdSdk.BIGO_ADS));
                        break;
                    case REWARDED:
                        wrapper = new BigoRewardedConfig(getSdkConfigAlt(AdSdk.BIGO_ADS));
                        break;
                    case NATIVE:
                        wrapper = new BigoNativeConfig(getSdkConfigAlt(AdSdk.BIGO_ADS));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case YANDEX:
                switch (frmt) {
                    case BANNER:
                        wrapper = new BannerConfig(getSdkConfigAlt(AdSdk.YANDEX));
                        break;
                    case INTERSTITIAL:
                        wrapper = new YandexInterstitialConfig(getSdkConfigAlt(AdSdk.YANDEX));
                        break;
                    case REWARDED:
                        wrapper = new YandexConfig(getSdkConfigAlt(AdSdk.YANDEX));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case MYTARGET:
                switch (frmt) {
                    case BANNER:
                        wrapper = new MyTargetBannerConfig(getSdkConfigAlt(AdSdk.MYTARGET));
                        break;
                    case INTERSTITIAL:
                        wrapper = new MyTargetInterstitialConfig(getSdkConfigAlt(AdSdk.MYTARGET));
                        break;
                    case REWARDED:
                        wrapper = new RewardedConfig(getSdkConfigAlt(AdSdk.MYTARGET));
                        break;
                    case NATIVE:
                        wrapper = new MyTargetNativeConfig(getSdkConfigAlt(AdSdk.MYTARGET));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case BID_MACHINE:
                switch (frmt) {
                    case BANNER:
                        wrapper = new BidMachineBannerAdapter(getSdkConfigAlt(AdSdk.BID_MACHINE), frmt.name().toLowerCase());
                        break;
                    case INTERSTITIAL:
                        wrapper = new BidMachineConfig(getSdkConfigAlt(AdSdk.BID_MACHINE), frmt.name().toLowerCase());
                        break;
                    case REWARDED:
                        // The literal rewarded equals what frmt.name().toLowerCase() gives for
                        // REWARDED.
                        wrapper = new BidMachineConfig(getSdkConfigAlt(AdSdk.BID_MACHINE), "rewarded");
                        break;
                    case NATIVE:
                        wrapper = new BidMachineNativeConfig(getSdkConfigAlt(AdSdk.BID_MACHINE));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case MOLOCO:
                // There is no BANNER case, so MOLOCO banners reach the default branch and return
                // null.
                switch (frmt) {
                    case INTERSTITIAL:
                        wrapper = new MolocoInterstitialConfig(getSdkConfigAlt(AdSdk.MOLOCO));
                        break;
                    case REWARDED:
                        wrapper = new MolocoRewardedConfig(getSdkConfigAlt(AdSdk.MOLOCO));
                        break;
                    case NATIVE:
                        wrapper = new MolocoNativeConfig(getSdkConfigAlt(AdSdk.MOLOCO));
                        break;
                    default:
                        return wrapper;
                }
                break;
            case OPEN_WRAP_DFP:
                switch (frmt) {
                    case BANNER:
                    // The three formats share one class and are told apart by the lower-case
                    // format name.
                    case INTERSTITIAL:
                    case REWARDED:
                        wrapper = new OpenWrapConfig(getSdkConfigAlt(AdSdk.OPEN_WRAP_DFP), frmt.name().toLowerCase());
                        break;
                    default:
                        return wrapper;
                }
                break;
            case NIMBUS:
                // Every format gets a NimbusConfig built with the fixed banner string.
                wrapper = new NimbusConfig(getSdkConfigAlt(AdSdk.NIMBUS), "banner");
                break;
            // Networks not listed, such as NONE, return null and are not cached.
            default:
                return wrapper;
        }
        // Replaces the null placeholder that getAdapter inserts for a network before its first
        // adapter.
        if (adSdkInstances.get(config) == null) {
            adSdkInstances.put(config, new HashMap<>());
        }
        adSdkInstances.get(config).put(frmt, wrapper);

        return wrapper;
    }

    public final JSONObject getSdkConfigAlt(AdSdk policy) {
        // Adapter-level JSON for a network, used by every branch of createAdapter.
        return ConfigRepository.INSTANCE.getAdNetworkConfigs().getAdapterConfig(policy);
    }

}
