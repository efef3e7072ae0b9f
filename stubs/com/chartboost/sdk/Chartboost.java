// Stand-in for the Chartboost SDK (an ad service that can't be had): called members only.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.callbacks.StartCallback;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK: a start opens a session for the app, in which ads are cached; the bidder token names the app and the
 * session, none before.
 */
public class Chartboost {
    private static Context context;
    private static String appId, session;

    /** The app's context once started, null before. */
    public static Context context() {
        return context;
    }

    public static String getSDKVersion() {
        return "9.8.3";
    }

    /**
     * The signature is ignored and the start always succeeds; Chartboost's own start can fail with
     * a StartError.
     */
    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        Chartboost.context = context.getApplicationContext();
        Chartboost.appId = appId;
        session = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartCompleted(null));
    }

    public static String getBidderToken() {
        if (session == null) return null;
        try {
            return new JSONObject().put("appId", appId).put("session", session).put("sdk", getSDKVersion()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
