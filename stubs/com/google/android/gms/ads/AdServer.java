// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where ads come from: the backend stand-in (the "backend" setting) serves the ad of each ad unit as
 * gma/AD_UNIT_ID.json, with the image that its "icon" link names; no such file is no fill. Answers on the main
 * thread.
 */
final class AdServer {
    interface Answer {
        void onAd(JSONObject ad, Drawable icon);

        void onError(LoadAdError error);
    }

    static void request(String adUnitId, Answer answer) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String backend = System.getProperty("backend");
            try (InputStream in = new URL(backend + "gma/" + adUnitId + ".json").openStream()) {
                JSONObject ad = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
                Drawable icon = null;
                if (ad.has("icon")) {
                    try (InputStream image = new URL(ad.getString("icon")).openStream()) {
                        icon = new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeStream(image));
                    }
                }
                Drawable loadedIcon = icon;
                main.post(() -> answer.onAd(ad, loadedIcon));
            } catch (FileNotFoundException e) {
                main.post(() -> answer.onError(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")));
            } catch (JSONException e) {
                main.post(() -> answer.onError(new LoadAdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Internal error: " + e.getMessage())));
            } catch (Exception e) {
                main.post(() -> answer.onError(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error: " + e)));
            }
        }, "AdServer").start();
    }
}
