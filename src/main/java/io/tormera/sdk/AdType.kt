package io.tormera.sdk

/**
 * The ad formats of the public API.
 */
enum class AdType(val value: String) {
    /**
     * value is the lower-case form, e.g. "rewarded" for REWARDED.
     */
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    BANNER("banner"),
}
