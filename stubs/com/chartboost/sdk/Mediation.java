// Stand-in for the Chartboost SDK (an ad service that can't be had): called members only.
package com.chartboost.sdk;

/** The mediation that asks for the ads, told to Chartboost's server with each request. */
public class Mediation {
    private final String mediationType, libraryVersion, adapterVersion;

    public Mediation(String mediationType, String libraryVersion, String adapterVersion) {
        this.mediationType = mediationType;
        this.libraryVersion = libraryVersion;
        this.adapterVersion = adapterVersion;
    }

    @Override
    public String toString() {
        return mediationType + " " + libraryVersion + " (adapter " + adapterVersion + ")";
    }
}
