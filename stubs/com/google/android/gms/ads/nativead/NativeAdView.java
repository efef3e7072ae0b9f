// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Shows a native ad: the ad is shown, its impression made, once the view is attached to a window. */
public class NativeAdView extends FrameLayout {
    private NativeAd ad;
    private final View[] assets = new View[5];

    public NativeAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView view) {
        assets[0] = view;
    }

    public void setIconView(View view) {
        assets[1] = view;
    }

    public void setHeadlineView(View view) {
        assets[2] = view;
    }

    public void setBodyView(View view) {
        assets[3] = view;
    }

    public void setCallToActionView(View view) {
        assets[4] = view;
    }

    /** Registers the asset views: a tap on one is the ad's click. */
    public void setNativeAd(NativeAd ad) {
        this.ad = ad;
        for (View asset : assets) {
            if (asset != null) asset.setOnClickListener(v -> ad.recordClick());
        }
        if (isAttachedToWindow()) ad.recordImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad != null) ad.recordImpression();
    }

    public void destroy() {
        for (View asset : assets) {
            if (asset != null) asset.setOnClickListener(null);
        }
        ad = null;
    }
}
