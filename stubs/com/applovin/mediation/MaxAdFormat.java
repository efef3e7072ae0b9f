// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation;

/**
 * An enum here; MAX's MaxAdFormat is a class.
 */
public enum MaxAdFormat {
    BANNER("BANNER"), LEADER("LEADER"), MREC("MREC"), INTERSTITIAL("INTER"), REWARDED("REWARDED");

    private final String label;

    MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
