// Stand-in for the Maticoo ad SDK (an ad service that can't be had): how a flow component reports to the ad flow
// that runs it.
package com.vallania.sdk.flow.executor;

import com.vallania.sdk.flow.model.FlowEvent;

public interface FlowCallback {
    void onEvent(FlowEvent event);

    void onFinish();
}
