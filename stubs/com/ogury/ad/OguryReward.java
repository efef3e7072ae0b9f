// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

public class OguryReward {
    private final String name, value;

    public OguryReward(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
