// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.common;

import adnetworks.FullScreenAdActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.pubmatic.sdk.openwrap.core.signal.POBBiddingHost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interstitial or rewarded ad from a bid: loadAd reads the bid, a JSON object whose "adm" is the creative (shown as
 * text); a bid that is not JSON fails the load with 1007 (invalid response), one without "adm" with 1002 (no ads).
 * A loaded ad is ready until it is shown, once, full screen, or destroyed. Callbacks come on the main thread.
 */
public abstract class POBFullScreenAd implements FullScreenAdActivity.Ad {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String creative, showing;

    protected POBFullScreenAd(Context context) {
        this.context = context;
    }

    public void loadAd(String bid, POBBiddingHost host) {
        OpenWrapSDK.log("loading the " + host + " bid " + bid);
        POBError error = null;
        try {
            creative = new JSONObject(bid).optString("adm");
            if (creative.isEmpty()) {
                creative = null;
                error = new POBError(POBError.NO_ADS_AVAILABLE, "No ads available");
            }
        } catch (JSONException e) {
            error = new POBError(POBError.INVALID_RESPONSE, "Invalid bid: " + e.getMessage());
        }
        POBError failure = error;
        main.post(() -> {
            if (failure == null) received();
            else failedToLoad(failure);
        });
    }

    public boolean isReady() {
        return creative != null;
    }

    public void show() {
        if (creative == null) {
            failedToShow(new POBError(POBError.AD_NOT_READY, "Ad is not ready"));
            return;
        }
        showing = creative;
        creative = null;
        FullScreenAdActivity.show(context, this);
    }

    public void destroy() {
        creative = null;
        OpenWrapSDK.log("destroyed");
    }

    @Override
    public String text() {
        return showing;
    }

    protected abstract void received();

    protected abstract void failedToLoad(POBError error);

    protected abstract void failedToShow(POBError error);
}
