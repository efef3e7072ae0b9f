package tech.jalvalor.cracklertbsdk.listeners

import kotlinx.serialization.json.JsonObject
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen

/**
 * The publisher's callbacks of a CrackleRtbInterstitialAd; a load ends in one of the first two.
 */
interface CrackleRtbInterstitialAdListener {
    fun onAdLoadSucceeded(adData: AdDataFullScreen)
    /**
     * Exactly one of this and onAdLoadSucceeded ends each load; configParams may be null.
     */
    fun onAdLoadFailed(error: AdError, configParams: JsonObject?)
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdDismissed()
}
