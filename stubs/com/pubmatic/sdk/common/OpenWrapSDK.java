// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The SDK: initialize checks and keeps the publisher's config and answers on the main thread; COPPA and the config
 * go into the bidding signals. At the Debug log level the SDK logs its work under the tag "PMSDK".
 */
public class OpenWrapSDK {
    public enum LogLevel {
        Debug
    }

    private static LogLevel logLevel;
    private static Boolean coppa;
    private static OpenWrapSDKConfig config;

    public static String getVersion() {
        return "4.3.0";
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setCoppa(boolean enabled) {
        coppa = enabled;
        log("COPPA " + enabled);
    }

    public static void initialize(Context context, OpenWrapSDKConfig sdkConfig, OpenWrapSDKInitializer.Listener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (sdkConfig.getPublisherId().trim().isEmpty() || sdkConfig.getProfileIds().isEmpty()) {
            main.post(() -> listener.onFailure(new POBError(POBError.INVALID_REQUEST, "Invalid publisher id or profile ids")));
            return;
        }
        config = sdkConfig;
        log("initialized for publisher " + sdkConfig.getPublisherId() + ", profiles " + sdkConfig.getProfileIds());
        main.post(listener::onSuccess);
    }

    /** The initialized config, null before. */
    public static OpenWrapSDKConfig config() {
        return config;
    }

    /** COPPA as the app set it, null when it did not. */
    public static Boolean coppa() {
        return coppa;
    }

    public static void log(String message) {
        if (logLevel == LogLevel.Debug) Log.d("PMSDK", message);
    }
}
