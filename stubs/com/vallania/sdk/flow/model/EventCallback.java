// Stand-in for the Maticoo ad SDK (an ad service that can't be had): hears the answer to a flow event or API call.
package com.vallania.sdk.flow.model;

public interface EventCallback {
    void onResult(String action, Object data);
}
