// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.openwrap.core.signal;

import android.content.Context;
import com.pubmatic.sdk.common.OpenWrapSDK;
import com.pubmatic.sdk.common.OpenWrapSDKConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The bidding signal: a JSON text of the initialized publisher, its profiles, the ad format, the host and COPPA. */
public class POBSignalGenerator {
    public static String generateSignal(Context context, POBBiddingHost host, POBSignalConfig signalConfig) {
        OpenWrapSDKConfig config = OpenWrapSDK.config();
        try {
            JSONObject signal = new JSONObject().put("host", host.name()).put("adFormat", signalConfig.getAdFormat().name())
                    .put("app", context.getPackageName());
            if (config != null) signal.put("pubId", config.getPublisherId()).put("profileIds", new JSONArray(config.getProfileIds()));
            if (OpenWrapSDK.coppa() != null) signal.put("coppa", OpenWrapSDK.coppa() ? 1 : 0);
            OpenWrapSDK.log("signal " + signal);
            return signal.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
