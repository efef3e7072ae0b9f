// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import org.json.JSONObject;

/**
 * Where MAX ads come from: the backend stand-in (the "backend" setting) serves an ad unit's ad as max/AD_UNIT_ID.json;
 * no such file is no fill (code 204). Its fields, all optional: "network" (the network that filled it, AppLovin by
 * default), "revenue" (USD for the impression), "revenuePrecision" (exact by default), "creativeId", "title" (the
 * creative's text), "rewardLabel" and "rewardAmount". Answers on the main thread.
 */
final class MaxAds {
    private MaxAds() {
    }

    static void load(String adUnitId, MaxAdFormat format, BiConsumer<MaxAd, JSONObject> onAd, Consumer<MaxError> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(System.getProperty("backend") + "max/" + adUnitId + ".json").openStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
                MaxAd ad = new MaxAd(adUnitId, format, json.optString("network", "AppLovin"), json.optDouble("revenue", 0),
                        json.optString("revenuePrecision", "exact"), json.optString("creativeId", ""));
                main.post(() -> onAd.accept(ad, json));
            } catch (Exception e) {
                // Every failure gives no fill (204) here; MAX reports network errors under other
                // codes.
                main.post(() -> onError.accept(new MaxError(204, "No Fill")));
            }
        }).start();
    }
}
