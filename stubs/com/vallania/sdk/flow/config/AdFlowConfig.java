// Stand-in for the Maticoo ad SDK (an ad service that can't be had): the SDK's flow settings; the stand-in's view
// control takes none.
package com.vallania.sdk.flow.config;

import org.json.JSONObject;

public class AdFlowConfig {
    private static final AdFlowConfig INSTANCE = new AdFlowConfig();

    public static AdFlowConfig getInstance() {
        return INSTANCE;
    }

    public JSONObject getViewControlConfig() {
        return new JSONObject();
    }
}
