// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.openwrap.core.signal;

public enum POBBiddingHost {
    UNITYLEVELPLAY
}
