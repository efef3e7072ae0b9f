// Stand-in for the Maticoo ad SDK (an ad service that can't be had): a placement's ad as the backend serves it
// (see AdServer), read by the ad flow and its components.
package com.vallania.sdk.base.network;

import org.json.JSONObject;

public class AdResponse {
    private final JSONObject body;

    public AdResponse(JSONObject body) {
        this.body = body;
    }

    /** Seconds before the end card can be closed (5 unless the ad says). */
    public int getCountdown() {
        return body.optInt("countdown", 5);
    }

    /** The ad's orientation: 1 portrait (the default), 2 landscape. */
    public int getOrt() {
        return body.optInt("ort", 1);
    }

    public JSONObject getJsonBody() {
        return body;
    }
}
