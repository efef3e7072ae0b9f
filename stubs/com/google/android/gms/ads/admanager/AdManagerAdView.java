// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import org.json.JSONObject;

/**
 * A loaded banner of its AdSize: its image, else its headline. Its first attachment to a window is its impression,
 * which also reports what it earned; a tap is a click, which opens its link.
 */
public class AdManagerAdView extends FrameLayout {
    private final JSONObject ad;
    private final AdSize adSize;
    private AdListener listener;
    private OnPaidEventListener onPaid;
    private boolean impressed;

    public AdManagerAdView(Context context, JSONObject ad, Drawable image, AdSize adSize, AdListener listener) {
        super(context);
        this.ad = ad;
        this.adSize = adSize;
        this.listener = listener;
        View creative;
        if (image != null) {
            ImageView picture = new ImageView(context);
            picture.setImageDrawable(image);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            creative = picture;
        } else {
            TextView headline = new TextView(context);
            headline.setText(ad.optString("headline", ""));
            headline.setTextColor(Color.BLACK);
            headline.setGravity(Gravity.CENTER);
            creative = headline;
        }
        creative.setOnClickListener(v -> {
            if (this.listener == null) return;
            this.listener.onAdClicked();
            AdListener opened = this.listener;
            AdServer.open(context, ad, opened::onAdClosed);
        });
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AdSize getAdSize() {
        return adSize;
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

    /** Stops reporting: no later impression or click reaches the listener. */
    public void destroy() {
        // Here only the listeners are dropped and the ad keeps showing, while the library's
        // destroy tears the ad view down.
        listener = null;
        onPaid = null;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize(Math.round(adSize.getWidth() * density), widthSpec);
        int height = resolveSize(Math.round(adSize.getHeight() * density), heightSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (impressed || listener == null) return;
        impressed = true;
        listener.onAdImpression();
        if (onPaid != null) onPaid.onPaidEvent(AdServer.value(ad));
    }
}
