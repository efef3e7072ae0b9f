/*
 * Loads one full-screen native ad at a time and shows it as a view laid over the activity's
 * content, reporting each step to one FsNativeListener. State lives in static fields shared by all
 * callers: the listener, the loaded ad, the shown view, and a generation counter that each load
 * and destroy increments, so callbacks from an older load are dropped. Callers load, wait for
 * onLoaded, then show; destroy, or the next load, removes the view, destroys the ad and clears the
 * listener. The view is black, with the ad's media filling it, a white info card at the bottom and
 * a round close control whose countdown turns into a tappable cross.
 */
package com.welvolia.fsnative;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Full-screen Google native ad built around a MediaView, with an info card
 * and a delayed close button on top.
 * <p>
 * All entry points run on the UI thread. Errors thrown while loading or
 * showing are reported via FsNativeListener.onLoadFailed / onShowFailed
 * instead of being propagated.
 */
public final class FsNativeBridge {

    /**
     * Drives the close-button countdown on the main thread; destroyInternal removes everything
     * posted here, which stops any running countdown.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Upper bound on the card's width in dp, so that on wide screens the card does not stretch
     * edge to edge.
     */
    private static final int CARD_MAX_WIDTH_DP = 420;
    private static final int BADGE_COLOR = 0xFFFBBC04;
    private static final int CTA_COLOR = 0xFF009688;
    private static final int BODY_COLOR = 0xFF5F6368;
    private static final int CLOSE_BG = 0x99000000;

    // Codes delivered to FsNativeListener.onShowFailed.
    static final int SHOW_ERROR_NO_AD = 1;
    static final int SHOW_ERROR_ALREADY_SHOWING = 2;
    static final int SHOW_ERROR_NO_ROOT_VIEW = 3;
    static final int SHOW_ERROR_RENDER = 4;

    /**
     * Each load and destroy increments this, and callbacks compare it with the value their load
     * captured.
     */
    private static int sGeneration;
    private static FsNativeListener sListener;
    private static NativeAd sAd;
    private static NativeAdView sView;

    private FsNativeBridge() {
    }

    /**
     * Runs on the UI thread and first tears down all earlier state, so loading while an ad is on
     * screen removes that ad's view and destroys it.
     */
    public static void load(final Activity activity, final String adUnit, final FsNativeListener listener) {
        activity.runOnUiThread(() -> {
            destroyInternal();
            sListener = listener;
            // Captured by every callback of this load; once a later load or destroy moves
            // sGeneration on, those callbacks stop reaching the listener.
            final int gen = ++sGeneration;
            try {
                NativeAdOptions options =
                        new NativeAdOptions.Builder()
                                .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY)
                                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                                .build();
                new AdLoader.Builder(activity, adUnit)
                        .forNativeAd(ad -> onAdLoaded(gen, ad))
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                if (gen == sGeneration && sListener != null) {
                                    sListener.onLoadFailed(error.getCode(), error.getMessage());
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                if (gen == sGeneration && sListener != null) sListener.onImpression();
                            }

                            @Override
                            public void onAdClicked() {
                                if (gen == sGeneration && sListener != null) sListener.onClicked();
                            }
                        })
                        .withNativeAdOptions(options)
                        .build()
                        .loadAd(new AdRequest.Builder().build());
            } catch (Throwable t) {
                // Failures thrown while building the request go straight to the listener argument,
                // since sListener was set to that same listener just above.
                listener.onLoadFailed(-1, t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        });
    }

    /**
     * Needs a loaded ad and no view already shown; the negative or zero delay case is handled in
     * buildClose.
     */
    public static void show(final Activity activity, final float closeDelaySeconds) {
        activity.runOnUiThread(() -> {
            final FsNativeListener listener = sListener;
            final NativeAd ad = sAd;

            // Example: before onLoaded, ad is null and the result is code 1 with "no_ad"; a second
            // show of a loaded ad already on screen gets code 2 with "already_showing".
            if (ad == null || sView != null) {
                if (listener != null) {
                    listener.onShowFailed(
                            ad == null ? SHOW_ERROR_NO_AD : SHOW_ERROR_ALREADY_SHOWING,
                            ad == null ? "no_ad" : "already_showing");
                }
                return;
            }
            try {
                NativeAdView view = buildView(activity, ad, closeDelaySeconds);
                // Stored before adding so that, if addContentView throws, removeView in the catch
                // can still find the view, detach it and destroy it.
                sView = view;
                activity.addContentView(view,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Throwable t) {
                // Only the view is discarded; sAd stays loaded, so show can be called again.
                removeView();
                if (listener != null) listener.onShowFailed(SHOW_ERROR_RENDER, t.getClass().getSimpleName() + ": " + t.getMessage());
                return;
            }
            // onShown is sent only if the listener that was current when this show began is still
            // the current one.
            if (listener != null && listener == sListener) listener.onShown();
        });
    }

    public static void destroy(final Activity activity) {
        activity.runOnUiThread(FsNativeBridge::destroyInternal);
    }

    /**
     * Called by the ad loader. A result from an outdated load, or one that arrives after destroy
     * cleared the listener, is destroyed at once, so no ad is kept without an owner.
     */
    private static void onAdLoaded(int gen, NativeAd ad) {
        if (gen != sGeneration || sListener == null) {
            ad.destroy();
            return;
        }
        sAd = ad;
        // Paid events are forwarded in micros with currency and precision, but only while this
        // load is still the current generation.
        ad.setOnPaidEventListener(adValue -> {
            if (gen == sGeneration && sListener != null) {
                sListener.onPaid(adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType());
            }
        });
        sListener.onLoaded(resolveAdSource(ad));
    }

    /**
     * Uses the name of the adapter that filled the request, falls back to the mediation adapter
     * class name, and returns "" if both are missing.
     */
    private static String resolveAdSource(NativeAd ad) {
        ResponseInfo info = ad.getResponseInfo();
        AdapterResponseInfo loaded = info != null ? info.getLoadedAdapterResponseInfo() : null;
        String source = loaded != null ? loaded.getAdSourceName() : "";
        if (TextUtils.isEmpty(source) && info != null) {
            source = info.getMediationAdapterClassName();
        }
        return source != null ? source : "";
    }

    private static void destroyInternal() {
        sGeneration++; // invalidate callbacks from any in-flight load
        // A null token removes every pending post on this handler, which includes the countdown
        // runnable from buildClose.
        HANDLER.removeCallbacksAndMessages(null);
        // The view is taken down before the ad is destroyed, so the ad's view and the ad go away
        // in that order.
        removeView();
        if (sAd != null) {
            sAd.destroy();
            sAd = null;
        }
        sListener = null;
    }

    /**
     * Clears the field before doing anything else, so later calls see no view, then detaches the
     * view from its parent and destroys it.
     */
    private static void removeView() {
        NativeAdView view = sView;
        sView = null;
        if (view == null) return;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        view.destroy();
    }

    /**
     * Children are stacked in the order added: the media view at the bottom, then the overlay
     * holding the card and the close control above it.
     */
    private static NativeAdView buildView(Activity activity, NativeAd ad, float closeDelaySeconds) {
        NativeAdView root = new NativeAdView(activity);
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);                 // swallow interaction during the ad
        root.setFocusable(false);                // no D-pad focus
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        MediaView mediaView = new MediaView(activity);
        root.addView(mediaView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Registering the media view is what lets the ad render its image or video into this
        // full-screen view.
        root.setMediaView(mediaView);

        FrameLayout overlay = new FrameLayout(activity);
        // Pads the overlay by system bars and cutouts so the card and close control stay out of
        // them; the media underneath still fills the whole view.
        applySafeInsets(activity, overlay);
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        overlay.addView(buildCard(activity, root, ad), cardParams(activity));
        overlay.addView(buildClose(activity, closeDelaySeconds), closeParams(activity));

        root.setNativeAd(ad); // must be last: registers the assets populated above
        return root;
    }

    /**
     * Builds a vertical white card. Each asset view is registered on the root only when the ad
     * supplies that asset; otherwise it is set to GONE, so the card shrinks and its margins
     * collapse.
     */
    private static View buildCard(Activity activity, NativeAdView root, NativeAd ad) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(rounded(Color.WHITE, dp(activity, 16)));
        int pad = dp(activity, 24);
        card.setPadding(pad, pad, pad, pad);

        ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        icon.setBackground(circle);
        icon.setClipToOutline(true);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64));
        iconLp.bottomMargin = dp(activity, 16);
        card.addView(icon, iconLp);
        if (ad.getIcon() != null) {
            icon.setImageDrawable(ad.getIcon().getDrawable());
            root.setIconView(icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        LinearLayout headline = new LinearLayout(activity);
        headline.setOrientation(LinearLayout.HORIZONTAL);
        headline.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headlineLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headlineLp.bottomMargin = dp(activity, 12);
        card.addView(headline, headlineLp);

        TextView badge = new TextView(activity);
        // A fixed label shown beside every headline, independent of the ad's content.
        badge.setText("Ad");
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setBackground(rounded(BADGE_COLOR, dp(activity, 4)));
        badge.setPadding(dp(activity, 6), dp(activity, 1), dp(activity, 6), dp(activity, 1));
        LinearLayout.LayoutParams badgeLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.rightMargin = dp(activity, 8);
        headline.addView(badge, badgeLp);

        TextView title = new TextView(activity);
        title.setText(ad.getHeadline());
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        headline.addView(title);
        // The headline is registered unconditionally, unlike the icon, body and call-to-action
        // views.
        root.setHeadlineView(title);

        TextView body = new TextView(activity);
        body.setTextColor(BODY_COLOR);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setMaxLines(3);
        body.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams bodyLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.bottomMargin = dp(activity, 16);
        card.addView(body, bodyLp);
        if (!TextUtils.isEmpty(ad.getBody())) {
            body.setText(ad.getBody());
            root.setBodyView(body);
        } else {
            body.setVisibility(View.GONE);
        }

        Button cta = new Button(activity);
        cta.setAllCaps(false);
        cta.setTextColor(Color.WHITE);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cta.setTypeface(Typeface.DEFAULT_BOLD);
        cta.setBackground(rounded(CTA_COLOR, dp(activity, 8)));
        // Removing the animator drops the raised shadow a Button gets by default, so the flat
        // rounded background is all that shows.
        cta.setStateListAnimator(null); // no elevation shadow
        card.addView(cta, new LinearLayout.LayoutParams(dp(activity, 250), dp(activity, 44)));
        if (!TextUtils.isEmpty(ad.getCallToAction())) {
            cta.setText(ad.getCallToAction());
            root.setCallToActionView(cta);
        } else {
            cta.setVisibility(View.GONE);
        }

        return card;
    }

    /**
     * Example: 1080 px wide at density 3 gives an inset of 72 px and a cap of 1260 px, so the
     * width is min(1080 - 144, 1260) = 936 px; Math.max keeps very narrow screens at 0 instead of
     * a negative width.
     */
    private static FrameLayout.LayoutParams cardParams(Activity activity) {
        int inset = dp(activity, 24);
        int cap = dp(activity, CARD_MAX_WIDTH_DP);
        int width = Math.max(0, Math.min(activity.getResources().getDisplayMetrics().widthPixels - inset * 2, cap));
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.setMargins(inset, 0, inset, inset);
        return lp;
    }

    /**
     * Stacks a countdown label and a hidden cross in the same disc; the countdown swaps one for
     * the other once the delay has passed.
     */
    private static View buildClose(Activity activity, float closeDelaySeconds) {
        FrameLayout close = new FrameLayout(activity);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(CLOSE_BG);
        close.setBackground(disc);

        TextView label = centeredText(activity, "", 14);
        close.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView cross = centeredText(activity, "✕", 18);
        cross.setVisibility(View.GONE);
        // Only notifies the current listener; this handler does not remove the view, which destroy
        // does.
        cross.setOnClickListener(v -> {
            FsNativeListener listener = sListener;
            if (listener != null) listener.onCloseClicked();
        });
        close.addView(cross, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A negative delay is clamped to 0, which makes the cross appear on the first run of the
        // runnable.
        long deadline = SystemClock.uptimeMillis() + (long) (Math.max(0f, closeDelaySeconds) * 1000f);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                long remaining = deadline - SystemClock.uptimeMillis();
                if (remaining <= 0) {
                    label.setVisibility(View.GONE);
                    cross.setVisibility(View.VISIBLE);
                } else {
                    // Rounds the remaining time up to whole seconds: 4001 ms shows 5 and 1000 ms
                    // shows 1. The next check comes after at most 250 ms, so the number changes
                    // soon after each second passes.
                    label.setText(String.valueOf((remaining + 999) / 1000));
                    HANDLER.postDelayed(this, Math.min(remaining, 250));
                }
            }
        });
        return close;
    }

    /**
     * A 40 dp disc in the top end corner with 12 dp margins on every side.
     */
    private static FrameLayout.LayoutParams closeParams(Activity activity) {
        int size = dp(activity, 40);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        int margin = dp(activity, 12);
        lp.setMargins(margin, margin, margin, margin);
        return lp;
    }

    private static TextView centeredText(Activity activity, String text, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Root insets can be null if the decor view is not yet attached, in which case no padding is
     * applied. On API 28 and up each side takes the larger of the system-window inset and the
     * display-cutout safe inset.
     */
    private static void applySafeInsets(Activity activity, View view) {
        int left = 0, top = 0, right = 0, bottom = 0;
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = Math.max(top, cutout.getSafeInsetTop());
                    right = Math.max(right, cutout.getSafeInsetRight());
                    bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                }
            }
        }
        view.setPadding(left, top, right, bottom);
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Example: 16 dp at density 2.625 gives 42 px after rounding.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
