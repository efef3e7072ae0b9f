package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd

/**
 * Hears a banner or native ad: loaded (its eCPM and shown size), failed, its impression and clicks.
 */
interface CrackleNewAdViewAdListener {
    /**
     * Unlike the full-screen listeners, a load here carries a CrackleAd, not a bare eCPM.
     */
    fun onAdLoaded(crackleAd: CrackleAd)
    fun onAdFailedToLoad(error: AdsError)
    fun onAdImpression()
    fun onAdClicked()
}
