// Stand-in for Play services' advertising id (can't be had here): called members only. The device's id is a
// random UUID made on first use and kept in the device's settings; tracking is not limited unless set there.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String DEVICE_SETTINGS = "com.google.android.gms.ads.identifier";

    /** The device's advertising id; not on the main thread, as Play services requires. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(DEVICE_SETTINGS, Context.MODE_PRIVATE);
        String id = settings.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.edit().putString("adid", id).apply();
        }
        return new Info(id, settings.getBoolean("limit_ad_tracking", false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
