// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the settings LevelPlay
// gives an adapter for its network or ad, as text, and an ad's winning bid from the auction (serverData).
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> configuration;
    private final String serverData;

    public AdData(Map<String, Object> configuration) {
        this(null, configuration);
    }

    public AdData(String serverData, Map<String, Object> configuration) {
        this.serverData = serverData;
        this.configuration = configuration;
    }

    public String getServerData() {
        return serverData;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public String getString(String key) {
        Object value = configuration.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** A setting's text as a flag ("true" in any case is true), or null when there is none. */
    public Boolean getBoolean(String key) {
        String value = getString(key);
        return value == null ? null : Boolean.valueOf(value);
    }
}
