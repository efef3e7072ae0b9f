package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Hears a banner's load (the older listener).
 */
interface CrackleAdViewAdListener {
    fun onAdLoaded(crackleAdValue: Double)
    fun onAdFailedToLoad(error: AdsError)
    /**
     * A no-op by default, so implementers need only the two load callbacks.
     */
    fun onAdClicked() {}
}
