// Stand-in for the Smaato SDK (an ad service that can't be had): called members only.
package com.smaato.sdk.rewarded;

public enum RewardedError {
    NO_AD_AVAILABLE,
    INVALID_REQUEST,
    INTERNAL_ERROR
}
