/*
 * Runs an in-house cross-promotion interstitial for a Unity game on Android. A singleton takes the
 * app's identity and a config URL, fetches the JSON config, optionally checks the device country
 * against a region list, and decides once per config version whether this install takes part. It
 * then drops promoted apps that are already installed, picks an item by a stored rotating index
 * and a variant by weighted random, and preloads the image, video and icon. A show request sets a
 * status flag; a later asset-load callback or the request itself launches InHouseAdsActivity with
 * a semicolon-joined parameter string, while network work runs in AsyncTasks whose results return
 * through callbacks kept in a counter-keyed map.
 */
package com.welvolia.inhouseads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance carries the state of a single load-and-show cycle; the static entry points
 * reach it through getInstance, and OnCloseAds ends a cycle by calling Reset.
 */
public class InHouseAdsPlugin {

    /**
     * Created lazily by the first getInstance call and then kept for the life of the process.
     */
    static InHouseAdsPlugin s_instance;
    /**
     * Every preference read or write, file path, package lookup and startActivity call goes
     * through this context, so it must be set before a loaded config is processed.
     */
    public static Context mContext;
    public final static String TAG = "AmaCP";


    /**
     * While empty, InitialAdsInternal stops early and ShowAdsInternal neither shows nor reloads;
     * its leading digits also feed GetNumber, which decides whether this install takes part.
     */
    private static String advertisingId = "";
    /**
     * These three identity values are replaced through the setters or ActiveUnity, and are copied
     * into the install and interaction reports.
     */
    private static String currentBundleId = "com.example.test";
    private static String currentVerion = "1.0";
    private static String currentAppName = "test";

    /**
     * Every cache helper opens this one private preference file, so all keys below share it.
     */
    public final static String PREF_AMA_PREFNAME = "AmaCP_Pref";
    public final static String PREF_AMA_INITIAL = "AmaCP_Initialed";
    public final static String PREF_AMA_INDEX = "AmaCP_Index";
    public final static String PREF_AMA_CAPS_CACHE = "AmaCP_Cap_Cache";
    /**
     * Holds the URL of the video now stored in the single fixed video cache file; a different URL
     * forces a new download into the same file.
     */
    public final static String PREF_AMA_VIDEO_CACHE = "AmaCP_Video";
    /**
     * The config's index_update is appended to this prefix, so a new config version gets a fresh
     * participation roll while an unchanged one keeps the stored result.
     */
    public final static String PREF_AMA_ADSTYPE = "AmaCP_AdsType_";
    public final static String PREF_AMA_IMPRESS_TIME_ = "AmaCP_Impress_Time_";

    /**
     * Both fixed addresses pass through link() before use, so the "backend" system property can
     * redirect them; interaction reports use the config's server_link instead.
     */
    public final static String SERVER_LINK = "https://backend.example/";
    public final static String CHECK_IP_LINK =  "http://203.0.113.10:8081/geoip?pass=YOUR_GEOIP_PASSWORD";

    /**
     * A character's position in this table equals its digit value, which GetNumber uses to turn
     * characters into numbers.
     */
    char[] listNumberStr = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * A request moves None to AdsCallShow, and launching the activity moves it to AdsInShow; a
     * timeout or Reset returns it to None.
     */
    public enum AdsStatus {None, AdsCallShow, AdsInShow, AdsFinish}

    /**
     * The chosen item, its chosen variant and the parsed config stay null until loading and
     * filtering reach them; Reset sets them back to null.
     */
    private CrossElement currentAdsItem;
    private CrossElementVariant currentAdsItemVar;
    private InHouseCrossData inHouseAdsData;

    /**
     * Seconds since the epoch of the latest show call, used for the wait timeout and for the Time@
     * values in impression, click and close events.
     */
    private AdsStatus adsStatus = AdsStatus.None;
    private long timeBeginCallShowAd = 0;

    /**
     * Set true only once the config passes participation, caps and the item checks;
     * ProcessShowInHouseAds refuses to show while it is false. Reset leaves it unchanged.
     */
    private boolean isInitial = false;

    private String urlConfig = "";

    /**
     * Each holds either a remote URL (streaming) or a local cache path (downloaded), and is copied
     * as-is into the parameter string.
     */
    private String finalVideoLink = "";
    private String finalImageLink = "";
    private String finalIconLink = "";

    /**
     * Set by the OnCompleteLoad methods; the video flag also decides whether impressions and
     * interactions are reported as "video" or "image".
     */
    private boolean isLoadImageCrossSuccess = false;
    private boolean isLoadVideoCrossSuccess = false;
    private boolean isLoadIconCrossSuccess = false;
    private boolean isCalledLoadingConfig = false;
    private boolean isCallShowAds = false;

    //Unity Elements
    private String unityProxyObjectName = "InHouseCrossPromotion";
    /**
     * Gates most Unity messages, but OnActiveAds sends its event whether or not this is set.
     */
    private boolean useUnity = true;
    private boolean isShowLog = true;

    /**
     * Both initialization and showing stop when the device SDK level is below this value.
     */
    private int MIMIMUM_API_SUPPORT = 15;

    //region UTILITY METHOD
    public static InHouseAdsPlugin getInstance() {
        // This check is not synchronized, so the first call is expected to come from a single
        // thread.
        if (s_instance == null) {
            s_instance = new InHouseAdsPlugin();
        }
        return s_instance;
    }

    /**
     * Ends a cycle. It clears pending callbacks, loaded flags, the config, the selection and the
     * show status, but keeps isInitial, crAds, urlConfig and countCallback.
     */
    public void Reset() {
        // Tasks still running after this clear drop their results, because each onPostExecute
        // looks up its id in this map before calling back.
        mapCallback.clear();
        isLoadImageCrossSuccess = false;
        isLoadVideoCrossSuccess = false;
        isLoadIconCrossSuccess = false;
        isCallShowAds = false;
        inHouseAdsData = null;
        currentAdsItem = null;
        currentAdsItemVar = null;
        finalVideoLink = "";
        finalImageLink = "";
        finalIconLink = "";
        // With this false and urlConfig kept, the next ShowAdsInternal calls InitialAds again, so
        // every shown ad is followed by a fresh config load.
        isCalledLoadingConfig = false;
        adsStatus = AdsStatus.None;
        ShowLog("Reset");
    }

    public static void SetCurrentBundleId(String bundleId) {
        currentBundleId = bundleId;
    }

    public static void SetCurrentAppName(String appName) {
        currentAppName = appName;
    }

    public static void SetCurrentVersion(String version) {
        currentVerion = version;
    }

    /**
     * A non-empty id sends the install report at once, so the bundle id should be set before this
     * call, since ReportInitialize reads it right away.
     */
    public static void SetAdsId(String adsId) {
        advertisingId = adsId;
        if (!advertisingId.isEmpty()) {
            getInstance().ReportInitialize();
        }

        getInstance().ShowLog("AdvertiseId:" + advertisingId);
    }

    /**
     * Entry point called from Unity with six semicolon-separated fields: ads id, bundle id,
     * version, app name, config URL and log flag. Unlike SetAdsId, this sets the ads id directly,
     * so no install report is sent. Any exception is swallowed.
     */
    public static int ActiveUnity(String data) {
        Log.e(TAG, "UNITY ActiveUnity: " );
        try {

            InHouseAdsPlugin.setContext(UnityPlayer.currentActivity);
            getInstance().ShowLog("Active In Java:" + data);

            // String.split drops trailing empty fields, so input whose last fields are empty
            // yields fewer than six tokens and nothing is initialized.
            String[] tokens = data.split(";");
            if (tokens != null && tokens.length > 5) {
                getInstance().useUnity = true;
                advertisingId = tokens[0];
                currentBundleId = tokens[1];
                currentVerion = tokens[2];
                currentAppName = tokens[3];

                String pUrlConfig = tokens[4];

                // The test is a case-insensitive substring test, so "True" or "TRUE" turns logging
                // on and any value without "true" turns it off.
                if (tokens[5].toLowerCase().contains("true")) {
                    InHouseAdsPlugin.SetLog(true);
                } else {
                    InHouseAdsPlugin.SetLog(false);
                }

                InitialAds(pUrlConfig);
            }
        } catch (Exception ex) {
        }

        // Returns 1 whether or not the input had enough tokens and whether or not initialization
        // threw.
        return 1;
    }
    //endregion

    //region PUBLIC METHOD
    public static void InitialAds(String pUrlConfig) {
        getInstance().InitialAdsInternal(pUrlConfig);
    }

    public static void ShowAds() {
        getInstance().CallShowAdsFromApp();
    }

    public static void SetLog(boolean enabled) {
        getInstance().isShowLog = enabled;
    }
    //endregion

    //region MAIN PROCESS

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Checks the SDK level and the ads id, then stores the URL and starts the asynchronous config
     * load. Every later step of the chain runs from network callbacks.
     */
    private void InitialAdsInternal(String pUrlConfig) {
        int currentApi =  Build.VERSION.SDK_INT;
        if (currentApi < MIMIMUM_API_SUPPORT) {
            ShowLog("Inhouse Ads Initial failed Not support API <" + MIMIMUM_API_SUPPORT);
            LogUnityEvent("CRInhouse_NotSupportAPIBelow16");
            return;
        }

        ShowLog("Current API version:" + currentApi);

        // Returning here also skips storing urlConfig, so ShowAdsInternal cannot later reload a
        // config that was never accepted.
        if (advertisingId.isEmpty()) {
            ShowLog("advertisingId is null:" + advertisingId);
            return;
        }

        ShowLog("InitialAdsInternal:" + pUrlConfig);
        urlConfig = pUrlConfig;
        // Stays in this state until ProcessInHouseConfig resolves it to InHouse or NotUse; a
        // failed config load leaves it here.
        crAds = CRAds.NotLoadingFinish;
        LoadConfig(urlConfig);
        // Marks the load as requested so ShowAdsInternal does not start a second one.
        isCalledLoadingConfig = true;
    }

    /**
     * Stamps the request time and moves a status of None to AdsCallShow, then tries to show at
     * once. If the assets are not ready yet, each later load callback calls ProcessShowInHouseAds
     * and can still launch the ad within time_wait_ads seconds.
     */
    private void ShowAdsInternal() {
        // The stamp is refreshed on every call, even when the status is already AdsCallShow, so a
        // repeated request restarts the wait window.
        timeBeginCallShowAd = System.currentTimeMillis() / 1000;
        LogUnityEvent("CRInHouse_ShowAdsInternal");
        isCallShowAds = true;

        if (adsStatus == AdsStatus.None) {
            adsStatus = AdsStatus.AdsCallShow;
            if (!advertisingId.isEmpty()) {
                ProcessShowInHouseAds();
            }
        }

        // Reloads the config when no load has been requested since startup or since the last
        // Reset, provided the stored URL is longer than one character.
        if (!advertisingId.isEmpty() && urlConfig.length() > 1) {
            if (!isCalledLoadingConfig) {
                InitialAds(urlConfig);
            }
        }

        if (inHouseAdsData == null) {
            return;
        }

        if (currentAdsItem == null) {
            return;
        }

        if (currentAdsItemVar == null) {
            return;
        }

        if (!isInitial) {
            return;
        }
    }

    /**
     * Public show entry. It sends the active event first, even on an unsupported SDK level, then
     * shows either now or after the config's time_delay_show seconds.
     */
    public void CallShowAdsFromApp() {
        OnActiveAds();

        int currentApi =  Build.VERSION.SDK_INT;
        if (currentApi < MIMIMUM_API_SUPPORT) {
            ShowLog("Inhouse Ads Show failed: Not support API <" + MIMIMUM_API_SUPPORT);
            LogUnityEvent("CRInhouse_NotSupportAPIBelow16");
            return;
        }

        boolean isZeroSecond = true;
        float timeStart = 0.0f;
        // Before any config has loaded, the show runs immediately; a delay under 0.1 seconds also
        // counts as immediate.
        if (inHouseAdsData != null) {
            if (inHouseAdsData.time_delay_show >= 0.1f) {
                isZeroSecond = false;
                timeStart = inHouseAdsData.time_delay_show;
            }
        }

        if (isZeroSecond) {
            ShowAdsInternal();
        } else {
            // A Handler created with no arguments binds to the calling thread's Looper, so this
            // path must run on a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ShowAdsInternal();
                }
            }, (int) (timeStart * 1000));
        }
    }
    //endregion

    //region PROCESS SHOW DATA

    private String GetParametersInfo() {
        // Builds eight fields, each ending in ";": link, video, image, icon, close location, the
        // four video bounds joined by commas, loading type and playback. For example:
        // "L;V;I;C;top;0,0,0,0;cached;loop;". An asset that did not load leaves its field empty,
        // giving ";;".
        String link = currentAdsItemVar.app_link;
        // A non-empty market link takes precedence over the app link as the link the ad opens.
        if (!currentAdsItemVar.market_link.isEmpty()) {
            link = currentAdsItemVar.market_link;
        }

        // The fields are positional, so any reordering here must be matched wherever the "data"
        // extra is read.
        String parameters = link + ";";

        parameters = parameters + finalVideoLink + ";";
        parameters = parameters + finalImageLink + ";";
        parameters = parameters + finalIconLink + ";";

        parameters = parameters + currentAdsItemVar.close_location + ";";

        parameters = parameters + currentAdsItemVar.vleft + "," + currentAdsItemVar.vtop + "," + currentAdsItemVar.vright + "," + currentAdsItemVar.vbottom + ";";

        parameters = parameters + currentAdsItemVar.loading_type + ";";

        String playback = "none";
        if (currentAdsItemVar.loop_video) {
            playback = "loop";
        }

        parameters = parameters + playback + ";";

        return parameters;
    }

    /**
     * Called from ShowAdsInternal and from the image and video load callbacks. It shows only when
     * the config is ready, a request is pending, and the wait window has not expired.
     */
    private void ProcessShowInHouseAds() {
        ShowLog("ProcessShowInHouseAds:" + isLoadImageCrossSuccess + "," + isLoadVideoCrossSuccess);
        if (!isInitial) {
            ShowLog(" ProcessShowInHouseAds Not Initialize");
            return;
        }

        if (inHouseAdsData == null) {
            ShowLog(" ProcessShowInHouseAds inHouseAdsData null");
            return;
        }

        if (adsStatus != AdsStatus.AdsCallShow) {
            ShowLog(" ProcessShowInHouseAds Not In process Show:" + adsStatus);
            return;
        }

        long timeStart = System.currentTimeMillis() / 1000;
        // Example: a request stamped at 100 with time_wait_ads 5, checked at 108, gives 8 > 5. The
        // request is dropped and the status returns to None.
        if (timeStart - timeBeginCallShowAd > inHouseAdsData.time_wait_ads) {
            adsStatus = AdsStatus.None;
            ShowLog(" ProcessShowInHouseAds TimeOut:" + timeStart + "," + timeBeginCallShowAd + "," + inHouseAdsData.time_wait_ads);
            return;
        }

        if (currentAdsItemVar != null) {
            // Only the exact value "cached" waits for the video. Any other value shows as soon as
            // this runs, which for downloaded assets means after the first image or video
            // completes.
            if ("cached".equals(currentAdsItemVar.loading_type)) {
                if (isLoadVideoCrossSuccess) {
                    OnShowInHouseAds();
                } else if(isLoadImageCrossSuccess) {
                    if (isLoadVideoCrossSuccess) {
                        OnShowInHouseAds();
                    } else {
                        // With only the image ready, the ad shows after time_wait_video seconds.
                        // If the video finishes first and shows the ad, the status is no longer
                        // AdsCallShow when this runnable fires, so it does nothing.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                OnShowInHouseAds();
                            }
                        }, (int)(inHouseAdsData.time_wait_video * 1000));
                    }
                }
            } else {
                OnShowInHouseAds();
            }
        }
    }

    private void OnShowInHouseAds() {
        // Several load callbacks and delayed runnables can reach this method, and this check lets
        // only the first of them launch an activity for a request.
        if (adsStatus != AdsStatus.AdsCallShow) {
            return;
        }

        OnActiveAds();

        if (isLoadVideoCrossSuccess) {
            LogUnityEvent("CRInHouse_ShowAdsTypeVideo");
        } else {
            LogUnityEvent("CRInHouse_ShowAdsTypeImage");
        }

        // Advances the stored rotation index after each show; ProcessingFilterCrossAds wraps it on
        // the next load. Example: with type "loop" and three items, index 2 becomes 3 and then
        // resets to 0.
        int currentIndex = GetCacheInt(PREF_AMA_INDEX, 0);
        currentIndex = currentIndex + 1;
        SetCacheInt(PREF_AMA_INDEX, currentIndex);

        // The status changes before the activity starts, so any callback that arrives later sees
        // AdsInShow and returns.
        adsStatus = AdsStatus.AdsInShow;
        String parameterStr = GetParametersInfo();
        // When the context comes from ActiveUnity it is the Unity activity, so no new-task flag is
        // added here.
        Intent intent = new Intent(mContext, InHouseAdsActivity.class);
        intent.putExtra("data", parameterStr);
        mContext.startActivity(intent);
        // Stored as a string of epoch seconds; ProcessInHouseConfig parses it back with
        // Long.parseLong to enforce the caps interval.
        SetCacheString(PREF_AMA_CAPS_CACHE, String.valueOf(System.currentTimeMillis() / 1000));
        OnImpressionAds();
    }
    //endregion

    //region EVENT ADS
    public enum CRAds {InHouse,NotUse, NotLoadingFinish, NotInitial}
    /**
     * NotInitial until InitialAdsInternal runs, NotLoadingFinish while the config is pending or
     * failed, and then InHouse or NotUse from the participation roll.
     */
    private CRAds crAds = CRAds.NotInitial;
    /**
     * Maps crAds to an event name, with InHouse keeping the default "CRInhouseActive", and sends
     * it to Unity even when useUnity is false.
     */
    public void OnActiveAds() {
        String activeEvents = "CRInhouseActive";

        if (crAds == CRAds.NotInitial) {
            activeEvents = "CRInHouseNotInitial";
        } if (crAds == CRAds.NotLoadingFinish) {
            activeEvents = "CRInHouseNotLoadingFinish";
        } else if (crAds == CRAds.NotUse) {
            activeEvents = "CRInHouseNotUse";
        }

        UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", activeEvents);
    }

    /**
     * Static helpers such as openUrl reach this method through getInstance, so they follow the
     * same useUnity gate.
     */
    private void LogUnityEvent(String eventName) {
        if (useUnity) {
            UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", eventName);
        }
    }

    /**
     * Reports action 0 to the backend, then sends two Unity events. The second carries the seconds
     * from the latest show call; for example, a request at 1000 and an impression at 1003 give
     * "Time@3".
     */
    public void OnImpressionAds() {
        if (currentAdsItemVar == null) {
            return;
        }

        ReportAction(0);
        String eventName = "CRInhouse_Impression;link@" + currentAdsItemVar.app_link + ",index_update@" + inHouseAdsData.index_update;
        if (useUnity) {
            UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", eventName);
        }

        long current = System.currentTimeMillis()/1000;
        eventName = "CRInHouseImpressionTime;" + "Time@" + (current - timeBeginCallShowAd);
        if (useUnity) {
            UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", eventName);
        }
    }

    /**
     * Opens the market link when it is longer than one character, otherwise the app link, and
     * reports the click as action 1. Any exception after the link choice is swallowed.
     */
    public void OnClickedAds() {
        if (currentAdsItemVar == null) {
            return;
        }

        String linkLoad = currentAdsItemVar.app_link;

        if (currentAdsItemVar.market_link.length() > 1) {
            linkLoad = currentAdsItemVar.market_link;

            //Try request when click
            ShowLog("Manual Clicks: " + currentAdsItemVar.app_link);
            // In the market-link case, the app link is also requested with an empty body, which
            // sends no "data" field, and its response is only logged.
            String urlRequest = currentAdsItemVar.app_link;
            RequestBackendInfo(urlRequest, "", new AmaActionCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (result != null) {
                        try {
                            String jsonData = (String)result;
                            ShowLog("RequestBackendInfo OnClickedAds: " + jsonData);
                        } catch (Exception ex) {

                        }
                    }
                }
            });
            LogUnityEvent("CRInhouseMarketLink");
        } else {
            LogUnityEvent("CRInhouseAppLink");
        }


        try {
            // openUrl handles its own failures and returns true even on failure, so the click is
            // still reported when no app could open the link.
            openUrl(linkLoad);
            ReportAction(1);

            String eventName = "CRInhouse_Click;link@" + currentAdsItemVar.app_link + ",index_update@" + inHouseAdsData.index_update;
            if (useUnity) {
                UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", eventName);
            }

            long current = System.currentTimeMillis()/1000;
            eventName = "CRInHouseClickTime;" + "Time@" + (current - timeBeginCallShowAd);
            if (useUnity) {
                UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", eventName);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Serializes the ads id, bundle id and OS with Gson, then posts the result as the "data" form
     * field to the addInstalled route. The response is only logged.
     */
    private void ReportInitialize() {
        DataInstalled objInstalled = new DataInstalled();
        objInstalled.adsID = advertisingId;
        objInstalled.bundleID = currentBundleId;
        objInstalled.OS = "android";
        String jsonInit = new Gson().toJson(objInstalled);
        String route = link(SERVER_LINK) + "addInstalled";


        ShowLog("ReportInitialize: " + route);
        String urlRequest = route;
        RequestBackendInfo(urlRequest, jsonInit, new AmaActionCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    try {
                        String jsonData = (String)result;
                        ShowLog("RequestBackendInfo addInstalled: " + jsonData);
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    /**
     * Index 0 is an impression and 1 is a click. The report goes from this app, with its version,
     * name and the promoted link, to the promoted item's bundle id and name, with the type "video"
     * whenever the video loaded.
     */
    private void ReportAction(int index) {
        if (currentAdsItem == null) {
            return;
        }

        if (currentAdsItemVar == null) {
            return;
        }

        String adsTypeName = "image";
        if (isLoadVideoCrossSuccess) {
            adsTypeName = "video";
        }

        DataInterract objInterract = new DataInterract();
        objInterract.adsID = advertisingId;
        objInterract.interact = new CBInteract(index, new CBInteractDetail(adsTypeName));
        objInterract.from = new DataInterractElement(currentBundleId, new DataInterractElementInfo("android", currentVerion, currentAppName, currentAdsItemVar.app_link));
        objInterract.to = new DataInterractElement(currentAdsItem.bundle_id, new DataInterractElementInfo("android", "", currentAdsItem.app_name, ""));

        JSONObject obj = new JSONObject();
        String json = obj.toString();

        json = new Gson().toJson(objInterract);

        // The config's server_link is joined to the route directly, so it must end with "/" for a
        // valid address.
        String route = inHouseAdsData.server_link + "addInteraction";

        ShowLog("ReportAction: " + route + "," + json);
        String urlRequest = route;
        RequestBackendInfo(urlRequest, json, new AmaActionCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    try {
                        String jsonData = (String)result;
                        ShowLog("RequestBackendInfo->ReportAction: " + jsonData);
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    /**
     * Sends the close events and then calls Reset, which clears the selection and lets the next
     * show request load the config again.
     */
    public void OnCloseAds() {
        try {
            if (currentAdsItemVar == null) {
                return;
            }

            String eventName = "CRInhouse_Closed;link@" + currentAdsItemVar.app_link + ",index_update@" + inHouseAdsData.index_update;
            if (useUnity) {
                UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", eventName);
            }

            long current = System.currentTimeMillis()/1000;
            eventName = "CRInHouseCloseTime;" + "Time@" + (current - timeBeginCallShowAd);
            if (useUnity) {
                UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", eventName);
            }

            Reset();
        } catch (Exception ex) {
            String message = ex.getMessage();
            // Messages longer than 100 characters are cut to their first 99 before being sent as
            // an event parameter.
            if (message.length() > 100) {
                message = message.substring(0, 99);
            }

            LogUnityEvent("CROnCloseAdsError;message@" + message);
        }
    }
    //endregion

    //region PRELOAD DATA

    private void LoadConfig(String pUrlConfig) {
        // A null result, which covers a non-200 status, an empty body or bad JSON, is ignored, so
        // crAds stays NotLoadingFinish and nothing more happens.
        LogUnityEvent("CRInhouse_Step1_LoadingConfigStart");
        RequestDataInfo(pUrlConfig, new AmaActionCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    try {
                        JSONObject jsonData = (JSONObject)result;
                        if (jsonData != null) {
                            LogUnityEvent("CRInhouse_Step2_LoadingConfigSuccess");
                            inHouseAdsData = new InHouseCrossData(jsonData);

                            // The next steps run only when the parsed config reports isInitial.
                            if (inHouseAdsData.isInitial) {//If have data
                                LogUnityEvent("CRInhouse_Step2_1_CheckCountryAllowShowAds");
                                CheckCountryAllowShowAds();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "AmaCP exception: " + ex.toString());
                    }
                }
            }
        });
    }

    private void CheckCountryAllowShowAds() {
        if (inHouseAdsData == null) {
            isInitial = false;
            return;
        }

        if (!inHouseAdsData.isInitial) {
            isInitial = false;
            return;
        }

        // A missing or empty region string means every country is allowed, and processing
        // continues without a network lookup.
        if (inHouseAdsData.region == null || inHouseAdsData.region.length() < 1) {
            ShowLog("All Country");
            LogUnityEvent("CR_InHouse_AllCountry");
            LogUnityEvent("CRInhouse_Step3_ParseConfigSuccess");
            ProcessInHouseConfig();
            return;
        }

        // Fetches geo-IP JSON and reads its countryCode; a missing field throws a JSONException,
        // which the catch below logs.
        RequestDataInfo(link(CHECK_IP_LINK), new AmaActionCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    try {
                        JSONObject jsonData = (JSONObject)result;
                        if (jsonData != null) {
                            String country = jsonData.getString("countryCode");
                            ShowLog("Country: " + country);

                            // A case-insensitive substring test. For example, region "US,VN" and
                            // code "vn" give "us,vn" containing "vn", so the ad proceeds. If the
                            // country is not found, processing stops and isInitial keeps its
                            // earlier value.
                            if (inHouseAdsData.region.toLowerCase().contains(country.toLowerCase())) {
                                ShowLog("In the Country Can Show Ads: " + country);
                                ProcessInHouseConfig();
                                LogUnityEvent("CR_InHouse_CountryCanShow;country@" + country);
                            } else {
                                ShowLog("Not In the Country Can Show Ads: " + country);
                                LogUnityEvent("CR_InHouse_CountryNotShow;country@" + country);
                            }

                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "AmaCP exception:" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Decides participation, checks the frequency cap, sets isInitial and hands off to filtering.
     * Each early return leaves isInitial false, except an unusable roll.
     */
    private void ProcessInHouseConfig() {
        ShowLog("ProcessInHouseConfig");
        if (inHouseAdsData == null) {
            isInitial = false;
            return;
        }

        if (!inHouseAdsData.isInitial) {
            isInitial = false;
            return;
        }

        LogUnityEvent("CRInhouse_Step4_ProcessInHouseConfig");

        //Logical ,neu roll > thi k show
        //luu lai render type
        int adsType = GetCacheInt(PREF_AMA_ADSTYPE + inHouseAdsData.index_update, 0);
        // Only 1 (take part) and 2 (skip) are valid stored values; anything else counts as
        // undecided and leads to a new roll.
        if (!(adsType > 0 && adsType <= 2)) {
            adsType = 0;
        }

        if (adsType == 0) {
            int rnRoll = GetNumber();
            ShowLog("GetRandByAdsId:" + rnRoll);
            // A roll of -1 returns without storing anything or changing isInitial, so the same
            // config version is rolled again on the next load.
            if (rnRoll < 0) {
                return;
            }

            // Example: digits 7 and 3 give a roll of 73. With roll_out 50, 73 > 50, so this
            // install skips ads until index_update changes.
            if (rnRoll > inHouseAdsData.roll_out) {
                adsType = 2;//Not use in here
            } else {
                adsType = 1; // Use in here
            }

            SetCacheInt(PREF_AMA_ADSTYPE + inHouseAdsData.index_update, adsType);
        }

        ShowLog("CR Type:" + adsType);
        if (adsType == 2) {
            crAds = CRAds.NotUse;
            isInitial = false;
            return;
        } else if (adsType == 1) {
            crAds = CRAds.InHouse;
        }

        // Without any cross items there is nothing to show, so initialization stops here.
        if (inHouseAdsData.cross_items == null || inHouseAdsData.cross_items.size() < 1) {
            isInitial = false;
            return;
        }

        if (inHouseAdsData.caps_type.toLowerCase().equals("hours") || inHouseAdsData.caps_type.toLowerCase().equals("seconds")) {
            // With no show recorded yet, the default "0" makes the gap equal to the whole epoch
            // time, so the cap never blocks the first show.
            long timeCached = Long.parseLong(GetCacheString(PREF_AMA_CAPS_CACHE, "0"));
            float timeDetal = (System.currentTimeMillis() / 1000) - timeCached;
            // Example: caps 2 with type "hours" gives 7200 seconds, so a show 1000 seconds ago
            // blocks this one. Any other caps_type skips the check.
            float capsSeconds = inHouseAdsData.caps_type.toLowerCase().equals("hours") ? inHouseAdsData.caps * 3600 : inHouseAdsData.caps;
            if (timeDetal < capsSeconds) {
                ShowLog("In Time Caps:" + timeDetal);
                isInitial = false;
                return;
            }
        }

        ShowLog("ProcessInHouseConfig isInitial");
        isInitial = true;
        LogUnityEvent("CRInhouse_Step5_ProcessInHouseConfigFinish");
        ProcessingFilterCrossAds();
    }

    /**
     * Filters the items, clamps the stored rotation index for the config type, and picks a
     * weighted variant before starting the preload. Any exception becomes a Unity event carrying a
     * shortened message.
     */
    private void ProcessingFilterCrossAds() {
        try {
            ArrayList<CrossElement> currentAds = new ArrayList<CrossElement>();
            LogUnityEvent("CRInhouse_Step6_FillterAds");
            //Kiem tra danh sach ben trong xem con` co` ban cua no' ko
            for (int index = 0; index < inHouseAdsData.cross_items.size(); index++) {
                String bundle_id = inHouseAdsData.cross_items.get(index).bundle_id;
                // Removes promoted apps that the package manager reports as installed, as well as
                // this app itself.
                if (!hasBundleID(bundle_id) && !bundle_id.equals(currentBundleId)) {//Loai bo nhung app da~ co trong may cua nguoi dung
                    currentAds.add(inHouseAdsData.cross_items.get(index));
                }
            }

            if (currentAds.size() < 1) {
                ShowLog("There are no in house cross ads allow");
                return;
            }

            // The filtered list replaces the config's list, so the index below counts only the
            // remaining items.
            inHouseAdsData.cross_items = currentAds;
            isInitial = true;

            int index = GetCacheInt(PREF_AMA_INDEX, 0);
            ShowLog("current Ads Index:" + index);
            if (index < 0) {//Don't allow negative index
                index = 0;
            }

            // Example: type "loop3" with five items and stored index 3 resets to 0, so only the
            // first three items rotate. "loop10" with four items resets at 4.
            if (inHouseAdsData.type.toLowerCase().equals("loop10")) {
                if (index >= 10 || index >= inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else if (inHouseAdsData.type.toLowerCase().equals("loop5")) {
                if (index >= 5 || index >= inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else if (inHouseAdsData.type.toLowerCase().equals("loop3")) {
                if (index >= 3 || index >= inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else if (inHouseAdsData.type.toLowerCase().equals("loop")) {//Loop
                if (index >= inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else {//Other types always use the first item
                index = 0;
            }

            // Writes the clamped index back, and OnShowInHouseAds increments it after each show.
            SetCacheInt(PREF_AMA_INDEX, index);
            currentAdsItem = inHouseAdsData.cross_items.get(index);

            if (currentAdsItem == null) {
                return;
            }

            if (currentAdsItem.variants == null || currentAdsItem.variants.size() < 1) {
                return;
            }

            // Random.nextInt throws for a bound of zero, so a variant list whose weights sum to
            // zero ends in the catch below.
            int totalRoll = 0;
            for (int i = 0; i < currentAdsItem.variants.size(); i++) {
                totalRoll = totalRoll + currentAdsItem.variants.get(i).roll_out;
            }

            Random rand = new Random();
            int n = rand.nextInt(totalRoll);

            int maxRoll = 0;
            int currentIndex = 0;
            // Picks the first variant whose running total is above n. Example: weights 30 and 70
            // send n 0–29 to variant 0 and n 30–99 to variant 1.
            for (int i = 0; i < currentAdsItem.variants.size(); i++) {
                maxRoll = maxRoll + currentAdsItem.variants.get(i).roll_out;
                if (maxRoll > n) {
                    currentIndex = i;
                    break;
                }
            }

            currentAdsItemVar = currentAdsItem.variants.get(currentIndex);

            ShowLog("Show In House Ads Variants:" + currentIndex + "," + index);
            if (currentAdsItemVar == null) {
                return;
            }

            LogUnityEvent("CRInhouse_Step7_PreloadData");
            PreloadData();
        } catch (Exception e) {
            String message = e.getMessage();
            if (message.length() > 100) {
                message = message.substring(0, 99);
            }

            LogUnityEvent("CRProcessingFilterCrossAds;message@" + message);
        }
    }

    /**
     * Streaming variants use the remote URLs and mark them loaded at once. Other variants reuse or
     * download local copies, and each completed image or video load retries a pending show.
     */
    private void PreloadData() {
        if (currentAdsItemVar == null) {
            return;
        }

        String imageLink = currentAdsItemVar.image_link;
        // A case-insensitive substring test, so "Streaming" or "video_streaming" also take this
        // path.
        if (currentAdsItemVar.loading_type.toLowerCase().contains("streaming")) {
            finalImageLink = currentAdsItemVar.image_link;
            OnCompleteLoadImage(true);

            // Links of five characters or fewer count as absent. The video flag then stays false,
            // and the ad is reported as an image.
            if (currentAdsItemVar.video_link.length() > 5) {
                finalVideoLink = currentAdsItemVar.video_link;
                OnCompleteLoadVideo(true);
            }

            finalIconLink = currentAdsItemVar.icon_link;
            OnCompleteLoadIcon(true);
        } else {
            String fileName = FileUtilities.GetFileNameFromURL(currentAdsItemVar.image_link);
            if (currentAdsItemVar.image_link.length() > 5) {
                if (FileUtilities.CheckFileExist(mContext, fileName)) {
                    ShowLog("Use Cache Image CR");
                    finalImageLink = FileUtilities.GetFullLocalPathLink(mContext, fileName);
                    OnCompleteLoadImage(true);
                } else {
                    ShowLog("Download new Image CR:" + currentAdsItemVar.image_link);
                    // The callback ignores the Boolean result and checks the file on disk instead.
                    // After a Reset it never runs, because the callback map was cleared.
                    DownloadDataAndCache(currentAdsItemVar.image_link, fileName, new AmaActionCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            Boolean success = (Boolean)result;
                            ShowLog("DownloadDataAndCache success:" + success);
                            String fileName = FileUtilities.GetFileNameFromURL(currentAdsItemVar.image_link);
                            if (FileUtilities.CheckFileExist(mContext, fileName)) {
                                ShowLog("Download and Cache success image:" + currentAdsItemVar.icon_link);
                                finalImageLink = FileUtilities.GetFullLocalPathLink(mContext, fileName);
                                OnCompleteLoadImage(true);
                            }
                        }
                    });
                }
            }

            if (currentAdsItemVar.video_link.length() > 5) {
                boolean isDownload = true;
                // Every video shares one fixed cache file, so reuse also requires the stored URL
                // to match the current video link.
                fileName = FileUtilities.GetVideoCacheFile();
                if (FileUtilities.CheckFileExist(mContext, fileName) && currentAdsItemVar.video_link.equals(GetCacheString(PREF_AMA_VIDEO_CACHE, ""))) {
                    ShowLog("Use Cache Video CR");
                    finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext, fileName);
                    OnCompleteLoadVideo(true);
                    isDownload = false;
                }

                if (isDownload) {
                    ShowLog("Download new Video CR:" + currentAdsItemVar.video_link);
                    DownloadDataAndCache(currentAdsItemVar.video_link, fileName, new AmaActionCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            String fileName = FileUtilities.GetVideoCacheFile();
                            if (FileUtilities.CheckFileExist(mContext, fileName)) {
                                ShowLog("Download and Cache success video:" + currentAdsItemVar.video_link);
                                finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext, fileName);
                                OnCompleteLoadVideo(true);
                                // The URL is stored only after the file is confirmed on disk,
                                // which keeps the cache file and its recorded URL paired.
                                SetCacheString(PREF_AMA_VIDEO_CACHE, currentAdsItemVar.video_link);
                            }
                        }
                    });
                }
            }

            // The icon is loaded but is never a condition for showing, since its callback does not
            // retry the show.
            if (currentAdsItemVar.icon_link.length() > 5) {
                fileName = FileUtilities.GetFileNameFromURL(currentAdsItemVar.icon_link);
                if (FileUtilities.CheckFileExist(mContext, fileName)) {
                    ShowLog("Use Cache Icon CR");
                    finalIconLink = FileUtilities.GetFullLocalPathLink(mContext, fileName);
                    OnCompleteLoadIcon(true);
                } else {
                    ShowLog("Download new Icon CR" + currentAdsItemVar.icon_link);
                    DownloadDataAndCache(currentAdsItemVar.icon_link, fileName, new AmaActionCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            String fileName = FileUtilities.GetFileNameFromURL(currentAdsItemVar.icon_link);
                            if (FileUtilities.CheckFileExist(mContext, fileName)) {
                                ShowLog("Download and Cache success icon:" + currentAdsItemVar.icon_link);
                                finalIconLink = FileUtilities.GetFullLocalPathLink(mContext, fileName);
                                OnCompleteLoadIcon(true);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the image ready and retries the show, which proceeds only while a request is pending.
     */
    public void OnCompleteLoadImage(boolean success) {
        isLoadImageCrossSuccess = true;
        LogUnityEvent("CRInhouse_Step8_LoadedImage");
        ProcessShowInHouseAds();
    }

    public void OnCompleteLoadVideo(boolean success) {
        isLoadVideoCrossSuccess = true;
        LogUnityEvent("CRInhouse_Step8_LoadedVideo");
        ProcessShowInHouseAds();
    }

    /**
     * Unlike the image and video callbacks, this one does not call ProcessShowInHouseAds.
     */
    public void OnCompleteLoadIcon(boolean success) {
        isLoadIconCrossSuccess = true;
        LogUnityEvent("CRInhouse_Step8_LoadedIcon");
    }
    //endregion

    //region Get ID

    // Builds a number from the first two digits found in advertisingId
    private int GetNumber() {
        // The start values make the result -1 when no digit is found. One digit d gives d*10-1;
        // for example, a single '4' gives 39. Ids of five characters or fewer also give -1.
        int[] listNumber = new int[]{0, -1};
        if (advertisingId == null || advertisingId.length() <= 5) {
            return listNumber[0] * 10 + listNumber[1];
        }
        int totalIndex = 0;
        for (int i = 0; i < advertisingId.length(); i++) {
            for (int j = 0; j < listNumberStr.length; j++) {
                if (listNumberStr[j] == advertisingId.charAt(i)) {
                    listNumber[totalIndex] = j;
                    totalIndex++;
                    break;
                }
            }

            // Scanning stops after two digits. Example: "a38f…" gives 3*10+8 = 38, so results
            // range from -1 to 99.
            if (totalIndex >= 2) {
                break;
            }
        }

        return listNumber[0] * 10 + listNumber[1];
    }
    //endregion

    //region Helper
    private HashMap<String, AmaActionCallback> mapCallback = new HashMap<String, AmaActionCallback>();
    /**
     * Counter that produces callback ids "1", "2", and so on. It is never reset, so ids stay
     * unique even after Reset clears the map.
     */
    private int countCallback = 0;

    /**
     * POSTs the data and hands the callback the body as a String, "" for a non-200 status, or null
     * on an exception.
     */
    public void RequestBackendInfo(String key, String dataSenderToBackend, AmaActionCallback callback) {
        AddCallbackToCollection(callback);
        new RequestInfo().execute(key, countCallback + "", dataSenderToBackend);
    }

    /**
     * GETs the URL and hands the callback a JSONObject, or null on failure or an empty body.
     */
    public void RequestDataInfo(String key, AmaActionCallback callback) {
        AddCallbackToCollection(callback);
        new RequestInfoJson().execute(key, countCallback + "");
    }

    /**
     * Downloads into the cache directory and hands the callback true, false or null.
     */
    public void DownloadDataAndCache(String key, String fileName, AmaActionCallback callback) {
        AddCallbackToCollection(callback);
        new DownloadAndCacheData().execute(key, fileName, countCallback + "");
    }

    /**
     * Must run before each execute call, which reads countCallback as the task id, so the id
     * matches the key stored here.
     */
    public void AddCallbackToCollection(AmaActionCallback callback) {
        countCallback++;
        mapCallback.put(countCallback + "", callback);
    }

    public class RequestInfoJson extends AsyncTask<String, Integer, JSONObject> {
        /**
         * Set during doInBackground; AsyncTask makes fields written there visible in
         * onPostExecute.
         */
        private String id = "";

        protected JSONObject doInBackground(String... params) {
            String key = params[0];
            String id = params[1];
            return RequestDataInfo(key, id);
        }

        protected void onPostExecute(JSONObject returnValue) {
            // Runs on the main thread. The callback fires only if Reset has not cleared the map
            // since the request began.
            if (mapCallback.containsKey(id)) {
                AmaActionCallback callback = mapCallback.get(id);
                if (callback != null) {
                    callback.onSuccess(returnValue);
                }
            }
        }

        /**
         * Plain GET with default timeouts. A non-200 status leaves the body empty and returns
         * null; a parse or I/O error also returns null.
         */
        private JSONObject RequestDataInfo(String key, String id) {
            this.id = id;
            String result = "";
            InputStream inputStream = null;
            try {
                URL url = new URL(key);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(conn.getInputStream());
                    if (inputStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                    }

                    inputStream.close();
                }

                if (result.length() < 1) {
                    return null;
                }

                JSONObject jsonData = new JSONObject(result);
                return jsonData;
            } catch (Exception e) {
                Log.e(TAG, "AmaCP " + e.toString());
                return null;
            }
        }
    }

    /**
     * Form-encoded POST with 15-second timeouts, whose only possible field is "data".
     */
    public class RequestInfo extends AsyncTask<String, Integer, String> {
        private String id = "";
        private String jsonData = "";

        protected String doInBackground(String... params) {
            String key = params[0];
            String id = params[1];
            String data = params[2];
            return RequestDataInfo(key, id, data);
        }

        protected void onPostExecute(String returnValue) {
            if (mapCallback.containsKey(id)) {
                AmaActionCallback callback = mapCallback.get(id);
                if (callback != null) {
                    callback.onSuccess(returnValue);
                }
            }
        }

        /**
         * URL-encodes each pair and joins them with "&". For example, data={"a":1} becomes
         * data=%7B%22a%22%3A1%7D, and an empty map gives "".
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        private String RequestDataInfo(String key, String id, String jsonData) {
            this.jsonData = jsonData;
            this.id = id;
            String result = "";
            InputStream inputStream = null;
            try {
                URL url = new URL(key);
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                // Data of length 0 or 1 posts an empty body.
                if (this.jsonData.length() > 1) {
                    postDataParams.put("data", this.jsonData);
                }

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);

                // For POST only
                conn.setDoOutput(true);
                // Getting the output stream opens the connection, so the later connect() call
                // changes nothing.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(conn.getInputStream());
                    if (inputStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                    }

                    inputStream.close();
                }

                // A non-200 response returns "" rather than null.
                return result;
            } catch (Exception e) {
                Log.e(TAG, "AmaCP RequestDataInfo exception " + key + "," + e.toString());
                return null;
            }
        }
    }

    public class DownloadAndCacheData extends AsyncTask<String, Integer, Boolean> {
        private String id = "";

        protected Boolean doInBackground(String... params) {
            String key = params[0];
            String fileName = params[1];
            String id = params[2];
            return DownloadAndCacheData(key, fileName, id);
        }

        protected void onPostExecute(Boolean returnValue) {
            if (mapCallback.containsKey(id)) {
                AmaActionCallback callback = mapCallback.get(id);
                if (callback != null) {
                    callback.onSuccess(returnValue);
                }
            }
        }

        /**
         * Streams the response into files/AmaCP/<fileName>. Returns true when bytes were written,
         * false for an empty body or a rejected name, and null after an exception, deleting any
         * partial file.
         */
        private Boolean DownloadAndCacheData(String key, String fileName, String id) {
            this.id = id;
            File cached = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();

                // The target directory must exist before the FileOutputStream below is created.
                FileUtilities.MakeSureDirectoryExists(mContext);
                InputStream reader = connection.getInputStream();
                String dir = mContext.getFilesDir().getPath().toString() + "/AmaCP/";
                Log.d(TAG, "DownloadAndCacheData->FilePath:" + dir);
                File file = new File(dir, fileName);
                // Rejects any name whose canonical path leaves the AmaCP directory, such as
                // "../x".
                if (!isInsideDirectory(new File(dir), file)) {
                    ShowLog("AmaCP Error: invalid file name " + fileName);
                    return false;
                }
                cached = file;
                final FileOutputStream stream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int lengthReader;
                long total = 0;
                while ((lengthReader = reader.read(buffer)) > 0) {
                    stream.write(buffer, 0, lengthReader);
                    total += lengthReader;
                }

                stream.close();
                // An empty download is deleted, so the existence checks in PreloadData do not
                // accept a zero-byte file.
                if (total > 0) {
                    return true;
                } else {
                    file.delete();
                    return false;
                }
            } catch (Exception e) {
                ShowLog("AmaCP Error:" + e.getMessage());
                if (cached != null) {
                    cached.delete();
                }
                return null;
            }
        }

        private boolean isInsideDirectory(File base, File file) throws IOException {
            // The trailing separator keeps a sibling such as "AmaCPx/f" from passing the prefix
            // test.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
    }
    //endregion

    //region Cache Data
    private void SetCacheString(String key, String data) {
        // Mode 0 is private. apply() updates the in-memory copy at once and writes to disk in the
        // background, so reads in this process see the new value immediately.
        SharedPreferences mPref = mContext.getSharedPreferences(PREF_AMA_PREFNAME, 0);
        SharedPreferences.Editor mEditor = mPref.edit();
        mEditor.putString(key, data);
        mEditor.apply();
    }

    private void SetCacheInt(String key, int data) {
        SharedPreferences mPref = mContext.getSharedPreferences(PREF_AMA_PREFNAME, 0);
        SharedPreferences.Editor mEditor = mPref.edit();
        mEditor.putInt(key, data);
        mEditor.apply();
    }

    private void SetCacheFloat(String key, float data) {
        SharedPreferences mPref = mContext.getSharedPreferences(PREF_AMA_PREFNAME, 0);
        SharedPreferences.Editor mEditor = mPref.edit();
        mEditor.putFloat(key, data);
        mEditor.apply();
    }

    private String GetCacheString(String key, String defaultValue) {
        SharedPreferences mPref = mContext.getSharedPreferences(PREF_AMA_PREFNAME, 0);
        String data = defaultValue;
        data = mPref.getString(key, defaultValue);
        return data;
    }

    private int GetCacheInt(String key, int defaultValue) {
        SharedPreferences mPref = mContext.getSharedPreferences(PREF_AMA_PREFNAME, 0);
        int data = defaultValue;
        data = mPref.getInt(key, defaultValue);
        return data;
    }

    private float GetCacheFloat(String key, float defaultValue) {
        SharedPreferences mPref = mContext.getSharedPreferences(PREF_AMA_PREFNAME, 0);
        float data = defaultValue;
        data = mPref.getFloat(key, defaultValue);
        return data;
    }
    //endregion

    //region Check Package Id existed
    private static boolean appInstalledOrNot(String bundleId) {
        // getPackageInfo throws NameNotFoundException for a package the system does not report,
        // which is treated as not installed.
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    public static boolean hasBundleID(String bundleId) {
        // A null id counts as not installed, so PackageManager is never asked about it.
        if (bundleId == null)
            return false;

        return appInstalledOrNot(bundleId);
    }

    /**
     * Parses the argument as a URI and opens it with ACTION_VIEW. The new-task flag lets this
     * start from a context that is not an activity.
     */
    public static boolean openUrl(String bundleId) {
        if (bundleId == null) return false;

        try {
            Intent q = new Intent(Intent.ACTION_VIEW, Uri.parse(bundleId));
            q.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(q);
        } catch (Exception ex) {
            // On failure, sends two events with the message cut to 99 characters, and still
            // returns true.
            getInstance().LogUnityEvent("CROpenURLFailInfo;url@" + bundleId);

            String message = ex.getMessage();
            if (message.length() > 100) {
                message = message.substring(0, 99);
            }
            getInstance().LogUnityEvent("CRoOpenUrlError;message@" + message);
        }


        return true;
    }
    //endregion

    /** Points a fixed address at the "backend" setting's server (this machine, for runs and tests) when set. */
    static String link(String fixedLink) {
        String backend = System.getProperty("backend");
        return backend == null ? fixedLink : fixedLink.replaceFirst("^\\w+://[^/]+/", backend);
    }

    private void ShowLog(String message) {
        // Debug logging is on by default and can be switched with SetLog or ActiveUnity's sixth
        // field.
        if (isShowLog) {
            Log.d(TAG, "Native ShowLog: " + message);
        }
    }
}
