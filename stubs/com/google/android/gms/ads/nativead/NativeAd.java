// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * A loaded native ad: its assets from the ad server's answer. Its first showing in an attached NativeAdView is
 * its impression, which also reports what it earned; a tap on an asset is a click, which opens its link.
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    /** An image asset and its link. */
    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        Image(Drawable drawable, String link) {
            this.drawable = drawable;
            this.uri = Uri.parse(link);
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private final Context context;
    private final JSONObject ad;
    private final Image icon;
    private final List<Image> images = new ArrayList<>();
    private final MediaContent mediaContent;
    private final AdListener listener;
    private OnPaidEventListener onPaid;
    private boolean impressed;
    private boolean destroyed;

    public NativeAd(Context context, JSONObject ad, Drawable icon, Drawable image, AdListener listener) {
        this.context = context;
        this.ad = ad;
        this.icon = icon == null ? null : new Image(icon, ad.optString("icon"));
        if (image != null) images.add(new Image(image, ad.optString("image")));
        boolean video = ad.has("video");
        float aspectRatio = image != null && image.getIntrinsicHeight() > 0
                ? (float) image.getIntrinsicWidth() / image.getIntrinsicHeight() : 0f;
        this.mediaContent = image == null && !video ? null
                : new MediaContent(image, video, (float) ad.optDouble("aspectRatio", aspectRatio));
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

    public String getAdvertiser() {
        return ad.optString("advertiser", null);
    }

    public String getStore() {
        return ad.optString("store", null);
    }

    public Double getStarRating() {
        return ad.has("starRating") ? ad.optDouble("starRating") : null;
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return images;
    }

    /** The main image or video; null when the ad has neither. */
    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return AdServer.responseInfo(ad);
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaid;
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
        if (onPaid != null) onPaid.onPaidEvent(AdServer.value(ad));
    }

    void recordClick() {
        if (destroyed) return;
        listener.onAdClicked();
        AdServer.open(context, ad, listener::onAdClosed);
    }
}
