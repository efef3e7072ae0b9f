package tech.jalvalor.cracklertbsdk.listeners

import kotlinx.serialization.json.JsonObject
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/**
 * The publisher's callbacks of a CrackleRtbRewardedAd: those of an interstitial, and the reward.
 */
interface CrackleRtbRewardedAdListener {
    fun onAdLoadSucceeded(adData: AdDataFullScreen)
    fun onAdLoadFailed(error: AdError, configParams: JsonObject?)
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdDismissed()
    /**
     * The reward arrives here, apart from onAdDismissed; grant it on this call, not on dismissal.
     */
    fun onUserRewarded(rwd: CrackleReward)
}
