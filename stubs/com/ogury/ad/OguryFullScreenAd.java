// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

import adnetworks.FullScreenAdActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interstitial or rewarded ad of an ad unit, loaded from a bid: a JSON object whose "title" is the creative's text
 * (a rewarded ad's "reward" its {"name","value"}). A bid without title is NO_FILL, one that is not JSON INVALID_BID,
 * both load errors; a loaded ad shows once, full screen; showing it unloaded is a show error. Callbacks come on the
 * main thread.
 */
abstract class OguryFullScreenAd implements FullScreenAdActivity.Ad {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private JSONObject loaded;
    protected JSONObject showing;

    OguryFullScreenAd(Context context, String adUnitId, OguryMediation mediation) {
        this.context = context;
    }

    public void load(String bid) {
        OguryAdError error = null;
        try {
            JSONObject ad = new JSONObject(bid);
            if (ad.optString("title").isEmpty()) error = new OguryAdError(OguryAdError.Type.LOAD_ERROR, OguryAdError.NO_FILL, "No fill");
            else loaded = ad;
        } catch (JSONException e) {
            error = new OguryAdError(OguryAdError.Type.LOAD_ERROR, OguryAdError.INVALID_BID, "Invalid bid: " + e.getMessage());
        }
        OguryAdError failure = error;
        main.post(() -> {
            if (failure == null) loaded();
            else failed(failure);
        });
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    public void show() {
        if (loaded == null) {
            failed(new OguryAdError(OguryAdError.Type.SHOW_ERROR, OguryAdError.NOT_LOADED, "The ad is not loaded"));
            return;
        }
        showing = loaded;
        loaded = null;
        FullScreenAdActivity.show(context, this);
    }

    @Override
    public String text() {
        return showing.optString("title");
    }

    abstract void loaded();

    abstract void failed(OguryAdError error);
}
