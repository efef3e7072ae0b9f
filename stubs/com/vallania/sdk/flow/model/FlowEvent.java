// Stand-in for the Maticoo ad SDK (an ad service that can't be had): an event a flow component sends its flow, with
// the callback that hears the flow's answer, if it wants one.
package com.vallania.sdk.flow.model;

import java.util.HashMap;
import java.util.Map;

public class FlowEvent {
    public String name;
    public Map<String, Object> params = new HashMap<>();
    public EventCallback callback;
}
