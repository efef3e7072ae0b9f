// Stand-in for the Chartboost SDK (an ad service that can't be had): called members only.
package com.chartboost.sdk.ads;

import adnetworks.FullScreenAdActivity;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interstitial at a location. An ad is a JSON object with "adId" (the creative) and "title" (its text): cache(bid)
 * reads it from the bid, cache() asks Chartboost's server for the location's ad, the backend's chartboost/LOCATION.json.
 * No such file, or an ad without a title, is NO_AD_FOUND; a bid that is not JSON is INTERNAL. A cached ad shows once,
 * full screen. Ads are cached once Chartboost is started (INTERNAL before). Callbacks come on the main thread.
 */
public class Interstitial implements FullScreenAdActivity.Ad {
    private final String location;
    private final InterstitialCallback callback;
    private final Mediation mediation;
    private final Handler main = new Handler(Looper.getMainLooper());
    private JSONObject cached, showing;

    public Interstitial(String location, InterstitialCallback callback, Mediation mediation) {
        this.location = location;
        this.callback = callback;
        this.mediation = mediation;
    }

    public void cache() {
        new Thread(() -> {
            String ad = null;
            try (InputStream in = new URL(System.getProperty("backend") + "chartboost/" + location + ".json?mediation="
                    + URLEncoder.encode(mediation.toString(), "UTF-8")).openStream()) {
                ad = new String(in.readAllBytes(), "UTF-8");
            } catch (Exception noAd) {
            }
            String served = ad;
            main.post(() -> cache(served == null ? "{}" : served));
        }).start();
    }

    public void cache(String bidResponse) {
        CacheError error = null;
        JSONObject ad = null;
        try {
            ad = new JSONObject(bidResponse);
            if (Chartboost.context() == null) error = new CacheError(CacheError.Code.INTERNAL, "Chartboost is not started");
            else if (ad.optString("title").isEmpty()) error = new CacheError(CacheError.Code.NO_AD_FOUND, "No ad found at " + location);
        } catch (JSONException e) {
            error = new CacheError(CacheError.Code.INTERNAL, "Invalid bid: " + e.getMessage());
        }
        if (error == null) cached = ad;
        CacheEvent event = new CacheEvent(ad == null ? null : ad.optString("adId", null));
        CacheError failure = error;
        main.post(() -> callback.onAdLoaded(event, failure));
    }

    public boolean isCached() {
        return cached != null;
    }

    public void show() {
        callback.onAdRequestedToShow(new ShowEvent());
        if (cached == null) {
            callback.onAdShown(new ShowEvent(), new ShowError("No cached ad at " + location));
            return;
        }
        showing = cached;
        cached = null;
        FullScreenAdActivity.show(Chartboost.context(), this);
    }

    @Override
    public String text() {
        return showing.optString("title");
    }

    @Override
    public void displayed() {
        callback.onAdShown(new ShowEvent(), null);
        callback.onImpressionRecorded(new ImpressionEvent());
    }

    @Override
    public void clicked() {
        callback.onAdClicked(new ClickEvent(), null);
    }

    @Override
    public void closed() {
        callback.onAdDismiss(new DismissEvent());
    }
}
