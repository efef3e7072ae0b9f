// Stand-in for the Chartboost SDK (an ad service that can't be had): called members only.
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code {
        INTERNAL(0),
        NO_AD_FOUND(6);

        private final int errorCode;

        Code(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final Code code;
    private final String message;

    public CacheError(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CacheError: " + code + " - " + message;
    }
}
