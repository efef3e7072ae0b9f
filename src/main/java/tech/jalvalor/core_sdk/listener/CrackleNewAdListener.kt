package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Hears a full-screen ad's life: loaded with its eCPM (0.0 when eCPM sharing is off), shown, clicked, its
 * impression, dismissed, or failed.
 */
interface CrackleNewAdListener {
    /**
     * A value of 0.0 is still a successful load, since eCPM sharing may be off.
     */
    fun onAdLoaded(crackleAdValue: Double)
    fun onAdFailedToLoad(error: AdsError)
    fun onAdDisplayed()
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression()
    fun onAdFailedToShow(error: AdsError)
}
