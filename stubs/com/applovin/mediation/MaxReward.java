// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation;

/**
 * MaxReward is an interface in MAX.
 */
public class MaxReward {
    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "MaxReward(" + amount + " " + label + ")";
    }
}
