package com.mibefen.sdk.engine.adformat

/** The ad formats the SDK watches; a MAX MREC or leader is a BANNER view. */
enum class AdFormat(val id: Int) {
    BANNER(1),
    INTERSTITIAL(2),
    REWARDED(3),
    /**
     * REWARDED_INTERSTITIAL and NATIVE have no add* method in MibeFen.
     */
    REWARDED_INTERSTITIAL(4),
    NATIVE(5)
}
