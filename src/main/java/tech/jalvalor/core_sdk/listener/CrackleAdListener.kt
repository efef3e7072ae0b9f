package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Hears a full-screen ad's life (the older listener, without impressions).
 */
interface CrackleAdListener {
    /**
     * crackleAdValue is the loaded ad's eCPM; this older listener has no impression callback.
     */
    fun onAdLoaded(crackleAdValue: Double)
    fun onAdFailedToLoad(error: AdsError)
    fun onAdDisplayed()
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdFailedToShow(error: AdsError)
}
