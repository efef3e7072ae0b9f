// Stand-in for the Maticoo ad SDK (an ad service that can't be had): its start with an app key (a post to the
// servers, see AdServer), its version and the adapters' event reports.
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.vallania.sdk.base.network.AdServer;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackingEventManager;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

public class VallaNiaAds {
    /** The application, once init has been called. */
    public static Context context;

    public interface InitCallback {
        void onSuccess();

        void onError(ComponentError error);
    }

    public static void init(Context context, String appKey, InitCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(appKey)) {
            main.post(() -> callback.onError(new ComponentError(20103, "app key is empty")));
            return;
        }
        VallaNiaAds.context = context.getApplicationContext();
        AdServer.background(() -> {
            try {
                AdServer.post("maticoo/init", new JSONObject().put("app_key", appKey).put("package", context.getPackageName())
                        .put("sdk_version", getSDKVersion()));
                main.post(callback::onSuccess);
            } catch (IOException | JSONException e) {
                main.post(() -> callback.onError(new ComponentError(20101, "Network error: " + e)));
            }
        });
    }

    public static String getSDKVersion() {
        return "1.8.2";
    }

    public static void adapterEventReport(String event, String description) {
        TrackingEventManager.getInstance().track(new TrackEvent(event, null).put("des", description));
    }
}
