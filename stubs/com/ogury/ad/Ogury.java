// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

import android.content.Context;
import org.json.JSONException;
import org.json.JSONObject;

/** The SDK: started with the app's asset key, which its bid token names (no token before). */
public class Ogury {
    private static String assetKey;

    public static void start(Context context, String assetKey) {
        Ogury.assetKey = assetKey;
    }

    public static String getSdkVersion() {
        return "6.0.1";
    }

    public static String getBidToken(Context context) {
        if (assetKey == null) return null;
        try {
            return new JSONObject().put("assetKey", assetKey).put("app", context.getPackageName()).put("sdk", getSdkVersion()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
