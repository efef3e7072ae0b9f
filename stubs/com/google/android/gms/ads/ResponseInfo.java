// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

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
}
