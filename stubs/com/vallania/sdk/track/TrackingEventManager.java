// Stand-in for the Maticoo ad SDK (an ad service that can't be had): sends the events it tracks to the servers
// (posts to maticoo/track, in order).
package com.vallania.sdk.track;

import android.util.Log;
import com.vallania.sdk.base.network.AdServer;
import java.io.IOException;

public class TrackingEventManager {
    private static final TrackingEventManager INSTANCE = new TrackingEventManager();

    public static TrackingEventManager getInstance() {
        return INSTANCE;
    }

    public void track(TrackEvent event) {
        AdServer.background(() -> {
            try {
                AdServer.post("maticoo/track", event.body);
            } catch (IOException e) {
                Log.w("Maticoo", "track failed", e);
            }
        });
    }
}
