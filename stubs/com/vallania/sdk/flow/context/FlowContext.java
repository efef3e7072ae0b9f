// Stand-in for the Maticoo ad SDK (an ad service that can't be had): what one showing of an ad shares with its flow
// components (the activity, the ad's response, ...), and the bus on which they tell the ad of their events.
package com.vallania.sdk.flow.context;

import com.vallania.sdk.flow.model.EventCallback;
import java.util.HashMap;
import java.util.Map;

public class FlowContext {
    private final Map<String, Object> values = new HashMap<>();
    public final EventBus eventBus;

    public FlowContext(EventCallback events) {
        eventBus = new EventBus(events);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public static class EventBus {
        private final EventCallback events;

        EventBus(EventCallback events) {
            this.events = events;
        }

        public void emit(String name, Object data) {
            events.onResult(name, data);
        }
    }
}
