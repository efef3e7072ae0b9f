// Stand-in for the Maticoo ad SDK (an ad service that can't be had): a component of an ad's flow that shows views in
// the ad's activity. The flow starts it; the activity passes it the back key and, through AdActivityLifecycleReceiver,
// its lifecycle.
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.FlowEvent;
import org.json.JSONObject;

public abstract class BaseViewComponent {
    public JSONObject componentConfig;

    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /** Answers whether the press was taken. */
    public abstract boolean onBackPressed();

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void start(FlowContext flowContext, FlowCallback callback, JSONObject config);

    /** Tells the flow how the component's step went ("component_result", with "success" and "error"). */
    public void reportResult(FlowCallback callback, boolean success, ComponentError error, FlowContext context) {
        FlowEvent event = new FlowEvent();
        event.name = "component_result";
        event.params.put("success", success);
        event.params.put("error", error);
        callback.onEvent(event);
    }
}
