// Stand-in for the Smaato SDK (an ad service that can't be had): called members only.
package com.smaato.sdk.core;

import android.app.Application;
import android.content.Context;
import org.json.JSONException;
import org.json.JSONObject;

/** The SDK: initialized for a publisher, whose signals it then collects for bidding (none before). */
public class SmaatoSdk {
    private static Application application;
    private static String publisherId;

    public static void init(Application application, String publisherId) {
        SmaatoSdk.application = application;
        SmaatoSdk.publisherId = publisherId;
    }

    /** The app, once initialized; null before. */
    public static Application application() {
        return application;
    }

    public static String getVersion() {
        return "22.7.2";
    }

    public static String collectSignals(Context context) {
        if (publisherId == null) return null;
        try {
            return new JSONObject().put("publisherId", publisherId).put("app", context.getPackageName()).put("sdk", getVersion()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
