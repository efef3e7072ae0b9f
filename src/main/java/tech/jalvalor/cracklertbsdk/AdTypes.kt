package tech.jalvalor.cracklertbsdk

/**
 * The bid request's ad types: 1 banner, 2 interstitial, 3 rewarded.
 */
object AdTypes {
    /** The Adf header's value for an ad type. */
    fun adfHeaderValue(adType: Int): String = when (adType) {
        // Any other ad type maps to "unknown" instead of throwing.
        1 -> "banner"
        2 -> "interstitial"
        3 -> "rewarded"
        else -> "unknown"
    }
}
