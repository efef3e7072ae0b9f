// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where ads come from: the backend stand-in (the "backend" setting) serves the ad of each ad unit as
 * gma/AD_UNIT_ID.json, asked with the request's custom targeting and details (and "tfcd" when the request
 * configuration tags child-directed treatment) as its query; no such file is no fill (code 3). Answers on the main
 * thread. The ad's fields, all optional:
 * "format" (native, the default; banner; interstitial; rewarded; rewardedInterstitial; appOpen: a load of another
 * format gets no fill), "targeting" (an object of strings: only requests whose custom targeting has each key with
 * that value fill), "headline", "body", "callToAction", "advertiser", "store", "starRating" (a number),
 * "icon" and "image" (links to images, fetched with the ad: the icon, and the main image that native media, a
 * banner and a full-screen ad show), "video" (a link: the media has video, not played), "aspectRatio" (of the
 * media; else the image's), "width" and "height" (a banner's size in dp: it fills only a request with a size at
 * least as large; without them the first size asked for), "clickUrl" (opened on a click), "adSource" and
 * "adapterClassName" (the response info), "valueMicros", "currencyCode" (USD by default) and "precisionType" (the
 * paid event at the impression), "rewardAmount" and "rewardType" (what a rewarded format gives once shown).
 */
public final class AdServer {
    /** Hears the ad, with its fetched icon and image, or why there is none. */
    public interface Answer {
        void onAd(JSONObject ad, Drawable icon, Drawable image);

        void onError(LoadAdError error);
    }

    private AdServer() {
    }

    /** Fetches the ad of an ad unit for a request that takes the given formats. */
    public static void request(String adUnitId, AdRequest request, List<String> formats, Answer answer) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String backend = System.getProperty("backend");
            try (InputStream in = new URL(backend + "gma/" + adUnitId + ".json" + query(request)).openStream()) {
                JSONObject ad = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
                if (!formats.contains(ad.optString("format", "native")) || !targets(ad, request)) {
                    main.post(() -> answer.onError(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", responseInfo(ad))));
                    return;
                }
                Drawable icon = image(ad, "icon");
                Drawable image = image(ad, "image");
                main.post(() -> answer.onAd(ad, icon, image));
            } catch (FileNotFoundException e) {
                main.post(() -> answer.onError(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")));
            } catch (JSONException e) {
                main.post(() -> answer.onError(new LoadAdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Internal error: " + e.getMessage())));
            } catch (Exception e) {
                main.post(() -> answer.onError(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error: " + e)));
            }
        }, "AdServer").start();
    }

    private static String query(AdRequest request) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (request != null) {
            parameters.putAll(request.customTargeting);
            parameters.putAll(request.details);
        }
        int childDirected = MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment();
        if (childDirected != RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED) {
            parameters.put("tfcd", String.valueOf(childDirected));
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    private static boolean targets(JSONObject ad, AdRequest request) {
        JSONObject targeting = ad.optJSONObject("targeting");
        if (targeting == null) return true;
        for (Iterator<String> keys = targeting.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (request == null || !targeting.optString(key).equals(request.customTargeting.get(key))) return false;
        }
        return true;
    }

    private static Drawable image(JSONObject ad, String field) throws IOException {
        if (!ad.has(field)) return null;
        try (InputStream image = new URL(ad.optString(field)).openStream()) {
            return new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeStream(image));
        }
    }

    /** What the ad earns at its impression. */
    public static AdValue value(JSONObject ad) {
        return new AdValue(ad.optLong("valueMicros"), ad.optString("currencyCode", "USD"), ad.optInt("precisionType"));
    }

    public static ResponseInfo responseInfo(JSONObject ad) {
        return new ResponseInfo(new AdapterResponseInfo(ad.optString("adSource", "")), ad.optString("adapterClassName", null));
    }

    /** Opens the ad's link, if it has one; onReturn (may be null) runs when the app's activities come back. */
    public static void open(Context context, JSONObject ad, Runnable onReturn) {
        String link = ad.optString("clickUrl", "");
        if (link.isEmpty()) return;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (onReturn == null || !(context.getApplicationContext() instanceof Application)) return;
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean left;

            @Override
            public void onActivityStopped(Activity activity) {
                left = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!left) return;
                app.unregisterActivityLifecycleCallbacks(this);
                onReturn.run();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
