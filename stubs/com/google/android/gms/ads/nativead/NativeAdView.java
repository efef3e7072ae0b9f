// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows a native ad: the ad is shown, its impression made, once the view is attached to a window; a registered
 * media view shows the ad's media.
 */
public class NativeAdView extends FrameLayout {
    private NativeAd ad;
    private MediaView mediaView;
    private View iconView, headlineView, bodyView, callToActionView, advertiserView, imageView, starRatingView, storeView;

    public NativeAdView(Context context) {
        super(context);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public View getImageView() {
        return imageView;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public View getStoreView() {
        return storeView;
    }

    public void setStoreView(View view) {
        storeView = view;
    }

    private View[] assets() {
        return new View[] {mediaView, iconView, headlineView, bodyView, callToActionView, advertiserView, imageView, starRatingView, storeView};
    }

    /** Registers the asset views: a tap on one is the ad's click. */
    public void setNativeAd(NativeAd ad) {
        this.ad = ad;
        for (View asset : assets()) {
            if (asset != null) asset.setOnClickListener(v -> ad.recordClick());
        }
        if (mediaView != null && mediaView.getMediaContent() == null) mediaView.setMediaContent(ad.getMediaContent());
        if (isAttachedToWindow()) ad.recordImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad != null) ad.recordImpression();
    }

    public void destroy() {
        for (View asset : assets()) {
            if (asset != null) asset.setOnClickListener(null);
        }
        ad = null;
    }
}
