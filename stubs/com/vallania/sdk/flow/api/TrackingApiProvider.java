// Stand-in for the Maticoo ad SDK (an ad service that can't be had): pings the trackers that the shown ad lists
// under a tracking call's name ("trackers": {"trackEndCardImpression": [links]}).
package com.vallania.sdk.flow.api;

import android.util.Log;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.AdServer;
import com.vallania.sdk.flow.context.FlowContext;
import java.io.IOException;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingApiProvider {
    public static void invoke(String name, FlowContext context) {
        JSONObject trackers = ((AdResponse) context.get("show_ad")).getJsonBody().optJSONObject("trackers");
        JSONArray links = trackers == null ? null : trackers.optJSONArray(name);
        for (int i = 0; links != null && i < links.length(); i++) {
            String link = links.optString(i);
            AdServer.background(() -> {
                try {
                    AdServer.get(link, null);
                } catch (IOException e) {
                    Log.w("Maticoo", "tracker failed: " + link, e);
                }
            });
        }
    }
}
