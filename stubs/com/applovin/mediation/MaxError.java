// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation;

/**
 * MaxError is an interface in MAX.
 */
public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxError(" + code + ", " + message + ")";
    }
}
