// Stand-in for the Maticoo ad SDK (an ad service that can't be had): an event the SDK reports, with the placement
// of the showing it belongs to.
package com.vallania.sdk.track;

import com.vallania.sdk.flow.context.FlowContext;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackEvent {
    final JSONObject body = new JSONObject();

    public TrackEvent(String name, FlowContext context) {
        put("event", name);
        if (context != null) put("placement_id", context.get("placement_id"));
    }

    public TrackEvent put(String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
