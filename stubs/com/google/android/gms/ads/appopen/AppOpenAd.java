// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import org.json.JSONObject;

/** An app-open ad, shown full screen as the app comes to the front: an ad unit's ad of format "appOpen". */
public final class AppOpenAd extends FullScreenAd {
    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    private AppOpenAd(JSONObject ad, Drawable image) {
        super(ad, image);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        fetch(context, adUnitId, request, "appOpen", AppOpenAd::new, callback);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
