// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the settings LevelPlay
// gives an adapter for its network or ad, as text.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> configuration;

    public AdData(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
