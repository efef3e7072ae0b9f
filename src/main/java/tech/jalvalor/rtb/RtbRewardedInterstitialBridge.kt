/*
 * Relays RTB rewarded-interstitial callbacks to a CrackleNewAdListener and forwards rewards to a
 * CrackleUserRewardListener. Rewards come only through onUserRewarded, not through dismissal. A
 * display failure is forwarded with the adapter's internal message and reported under its own
 * event tag. The impression hook runs before the listener is told, and the load callbacks do
 * nothing. The constructor order matches RtbRewardedAdBridge.
 */
package tech.jalvalor.rtb

import kotlinx.serialization.json.JsonObject

import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.s10.ZZS10
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

class RtbRewardedInterstitialBridge(
    private val adListener: CrackleNewAdListener,
    private val adapter: ZZS10,
    private val onImpression: () -> Unit,
    private val rewardListener: CrackleUserRewardListener
) : CrackleRtbRewardedAdListener {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    /**
     * Dismissal only closes the ad, and the reward arrives separately.
     */
    override fun onAdDismissed() {
        adListener.onAdDismissed()
    }

    override fun onAdDisplayed() {
        adListener.onAdDisplayed()
    }

    /**
     * The report carries the RTB errMsg, while the listener receives the adapter's
     * internalErrorMsg.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        // Report the failure together with the SSP and version details
        val query = NameAppender.appendName(adapter, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
        VersionReporter.reportVersion(adapter, query, "&av=1.2.6.4", AppInfo, "onAdFailedToDisplayRewardedInterstitial=$errMsg")
    }

    override fun onAdImpression() {
        onImpression.invoke()
        adListener.onAdImpression()
    }

    override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {}
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {}
    /**
     * Each RTB reward is copied field by field into the core_sdk CrackleReward that the reward
     * listener expects.
     */
    override fun onUserRewarded(rwd: CrackleReward) {
        rewardListener.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
    }
}
