// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.common;

public enum POBAdFormat {
    INTERSTITIAL,
    REWARDEDAD
}
