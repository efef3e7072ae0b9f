// Stand-in for the Chartboost SDK (an ad service that can't be had): called members only.
package com.chartboost.sdk.events;

public class ClickError {
    private final String message;

    public ClickError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ClickError: " + message;
    }
}
