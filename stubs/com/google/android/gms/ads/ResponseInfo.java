// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import org.json.JSONObject;

/** What answered a request: the ad source and the mediation adapter. */
public class ResponseInfo {
    private final AdapterResponseInfo loaded;
    private final String adapterClassName;

    public ResponseInfo(AdapterResponseInfo loaded, String adapterClassName) {
        this.loaded = loaded;
        this.adapterClassName = adapterClassName;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loaded;
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }

    /** The response as JSON: {"adSource": ..., "adapterClassName": ...}. */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("adSource", loaded.getAdSourceName()).put("adapterClassName", adapterClassName).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
