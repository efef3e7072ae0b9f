// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

/** Why a load failed: an AdRequest error code, a message and, when the server answered, its response. */
public class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message) {
        this(code, message, null);
    }

    public LoadAdError(int code, String message, ResponseInfo responseInfo) {
        super(code, message);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public String toString() {
        // Unlike Google Mobile Ads, not JSON.
        return "LoadAdError(" + getCode() + ", " + getMessage() + ")";
    }
}
