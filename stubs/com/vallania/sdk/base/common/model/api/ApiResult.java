// Stand-in for the Maticoo ad SDK (an ad service that can't be had): what the ad flow answers a click with, the
// link the click opens.
package com.vallania.sdk.base.common.model.api;

public class ApiResult {
    public String url;

    public ApiResult(String url) {
        this.url = url;
    }
}
