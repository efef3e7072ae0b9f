// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

/** The mediation that asks for an ad. */
public class OguryMediation {
    private final String name, version, adapterVersion;

    public OguryMediation(String name, String version, String adapterVersion) {
        this.name = name;
        this.version = version;
        this.adapterVersion = adapterVersion;
    }

    @Override
    public String toString() {
        return name + " " + version + " (adapter " + adapterVersion + ")";
    }
}
