// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): a network's settings,
// given to each ad adapter LevelPlay makes for it.
package com.ironsource.mediationsdk.model;

public class NetworkSettings {
    private final String providerName;

    public NetworkSettings(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }
}
