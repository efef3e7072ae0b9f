// Stand-in for the Maticoo ad SDK (an ad service that can't be had): a call of one of the flow's APIs, named as the
// flow's config names it ("@{Storage.downloadFile()}"), with its parameters.
package com.vallania.sdk.flow.api;

import java.util.Map;

public class ApiCallConfig {
    public final String api;
    /** Whether the call runs off the main thread. */
    public final Boolean async;
    public Map<String, Object> params;

    public ApiCallConfig(String api, Boolean async) {
        this.api = api;
        this.async = async;
    }
}
