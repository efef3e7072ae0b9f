package tech.jalvalor.cracklertbsdk.listeners

import kotlinx.serialization.json.JsonObject
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdData

/**
 * The publisher's callbacks of a CrackleRtbBannerView, its HTML banner or MREC video alike; a load ends in one of
 * the first two.
 */
interface CrackleRtbBannerViewListener {
    fun onAdLoadSucceeded(adData: AdData)
    /**
     * configParams may be null, so read it with a null check.
     */
    fun onAdLoadFailed(error: AdError, configParams: JsonObject?)
    /**
     * This carries no message, unlike the full-screen listeners' onAdFailedToDisplay.
     */
    fun onAdFailedToDisplay()
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
}
