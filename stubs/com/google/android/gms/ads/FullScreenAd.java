// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.Collections;
import org.json.JSONObject;

/**
 * A loaded full-screen ad (interstitial, rewarded, rewarded interstitial, app open). Showing it lays its creative
 * (the image, else headline and body; the call to action; a close "✕") over the activity's content, which is its
 * showing, impression and paid event, and for rewarded formats its reward; a tap on the creative is a click that
 * opens its link, the ✕ dismisses it. An ad shows once: showing it again fails (code 1).
 */
public abstract class FullScreenAd {
    private static final int ERROR_CODE_ALREADY_SHOWN = 1;
    private static final int ERROR_CODE_NOT_SHOWABLE = 2;
    private static final FullScreenContentCallback NONE = new FullScreenContentCallback() {
    };

    /** Makes the ad of one format from the server's answer. */
    protected interface Maker<T> {
        T make(JSONObject ad, Drawable image);
    }

    private final JSONObject ad;
    private final Drawable image;
    private FullScreenContentCallback callback;
    private OnPaidEventListener onPaid;
    private boolean shown;

    protected FullScreenAd(JSONObject ad, Drawable image) {
        this.ad = ad;
        this.image = image;
    }

    /** Loads the ad of an ad unit in the given format; the callback hears on the main thread. */
    protected static <T> void fetch(Context context, String adUnitId, AdRequest request, String format, Maker<T> maker,
            AdLoadCallback<T> callback) {
        // Google Mobile Ads checks these with NullPointerException rather than
        // IllegalArgumentException.
        if (context == null || adUnitId == null || request == null || callback == null) {
            throw new IllegalArgumentException("A load needs a context, an ad unit id, a request and a callback.");
        }
        AdServer.request(adUnitId, request, Collections.singletonList(format), new AdServer.Answer() {
            @Override
            public void onAd(JSONObject ad, Drawable icon, Drawable image) {
                callback.onAdLoaded(maker.make(ad, image));
            }

            @Override
            public void onError(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return AdServer.responseInfo(ad);
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaid;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaid = listener;
    }

    private FullScreenContentCallback callback() {
        return callback != null ? callback : NONE;
    }

    /** Shows the ad over the activity's content; onReward (null for formats without one) hears its reward. */
    protected final void present(Activity activity, OnUserEarnedRewardListener onReward) {
        if (activity == null) {
            callback().onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_NOT_SHOWABLE, "No activity to show the ad in."));
            return;
        }
        activity.runOnUiThread(() -> {
            if (shown) {
                callback().onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_ALREADY_SHOWN, "The ad has already been shown."));
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                callback().onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_NOT_SHOWABLE, "The activity is finishing."));
                return;
            }
            shown = true;
            // The creative overlays the caller's activity, whereas Google Mobile Ads opens its own
            // activity.
            activity.addContentView(creative(activity), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            callback().onAdShowedFullScreenContent();
            callback().onAdImpression();
            if (onPaid != null) onPaid.onPaidEvent(AdServer.value(ad));
            if (onReward != null) {
                onReward.onUserEarnedReward(new RewardItem(ad.optInt("rewardAmount"), ad.optString("rewardType", "")));
            }
        });
    }

    private View creative(Activity activity) {
        FrameLayout screen = new FrameLayout(activity);
        screen.setBackgroundColor(Color.BLACK);
        screen.setClickable(true);
        View.OnClickListener click = v -> {
            callback().onAdClicked();
            AdServer.open(activity, ad, null);
        };

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        int pad = dp(activity, 24);
        column.setPadding(pad, pad, pad, pad);
        if (image != null) {
            ImageView picture = new ImageView(activity);
            picture.setImageDrawable(image);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picture.setOnClickListener(click);
            column.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            column.addView(text(activity, ad.optString("headline", ""), 24, Color.WHITE, click));
            column.addView(text(activity, ad.optString("body", ""), 16, Color.LTGRAY, click));
        }
        String action = ad.optString("callToAction", "");
        if (!action.isEmpty()) {
            TextView button = text(activity, action, 18, Color.WHITE, click);
            button.setBackgroundColor(Color.rgb(0x1a, 0x73, 0xe8));
            button.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLp.topMargin = pad;
            column.addView(button, buttonLp);
        }
        screen.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = text(activity, "✕", 22, Color.WHITE, v -> {
            if (screen.getParent() == null) return;
            ((ViewGroup) screen.getParent()).removeView(screen);
            callback().onAdDismissedFullScreenContent();
        });
        close.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        screen.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return screen;
    }

    private static TextView text(Context context, String text, int sp, int color, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(onClick);
        return view;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
