// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import org.json.JSONObject;

/**
 * A loaded native ad: its assets from the ad server's answer. Its first showing in an attached NativeAdView is
 * its impression, which also reports what it earned; a tap on an asset is a click, which opens its link.
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    /** An image asset. */
    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final Context context;
    private final JSONObject ad;
    private final Image icon;
    private final AdListener listener;
    private OnPaidEventListener onPaid;
    private boolean impressed;
    private boolean destroyed;

    public NativeAd(Context context, JSONObject ad, Drawable icon, AdListener listener) {
        this.context = context;
        this.ad = ad;
        this.icon = icon == null ? null : new Image(icon);
        this.listener = listener;
    }

    public String getHeadline() {
        return ad.optString("headline", null);
    }

    public String getBody() {
        return ad.optString("body", null);
    }

    public String getCallToAction() {
        return ad.optString("callToAction", null);
    }

    public Image getIcon() {
        return icon;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo(new AdapterResponseInfo(ad.optString("adSource", "")), ad.optString("adapterClassName", null));
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaid = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    void recordImpression() {
        if (impressed || destroyed) return;
        impressed = true;
        listener.onAdImpression();
        if (onPaid != null) {
            onPaid.onPaidEvent(new AdValue(ad.optLong("valueMicros"), ad.optString("currencyCode", "USD"), ad.optInt("precisionType")));
        }
    }

    void recordClick() {
        if (destroyed) return;
        listener.onAdClicked();
        String link = ad.optString("clickUrl", "");
        if (!link.isEmpty()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
