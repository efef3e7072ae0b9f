// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The SDK's settings (muted, volume, request configuration, registered web views), its start and version. */
public final class MobileAds {
    private static final VersionInfo VERSION = new VersionInfo(24, 4, 0);
    private static final Set<WebView> webViews = Collections.newSetFromMap(new WeakHashMap<>());
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    /**
     * Muting and volume are only stored here; Google Mobile Ads applies them to ad audio.
     */
    private static boolean appMuted;
    private static float appVolume = 1f;

    private MobileAds() {
    }

    /** Starts the SDK for the app; the listener (may be null) hears on the main thread that it is done. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (context == null) throw new IllegalArgumentException("initialize needs a context.");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitializationComplete(new InitializationStatus());
        });
    }

    public static VersionInfo getVersion() {
        return VERSION;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    /** Sets the app's volume for ads, from 0 (silent) to 1 (full). */
    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("The app volume must be from 0 to 1: " + volume);
        appVolume = volume;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("The request configuration can't be null.");
        requestConfiguration = configuration;
    }

    /** Registers a web view that shows ads, so that they are measured; it is forgotten once garbage. */
    public static void registerWebView(WebView webView) {
        if (webView != null) webViews.add(webView);
    }
}
