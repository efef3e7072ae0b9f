/*
 * Relays RTB rewarded-ad callbacks to a CrackleNewAdListener and passes each reward on to a
 * CrackleUserRewardListener. Unlike the interstitial bridges, dismissal grants nothing, and
 * rewards come only from the RTB reward callback. Display failures are forwarded with the
 * adapter's internal message and reported with errMsg. Note the constructor order: adapter comes
 * before the impression hook, and the reward listener comes last.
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

class RtbRewardedAdBridge(
    private val adListener: CrackleNewAdListener,
    private val adapter: ZZS10,
    private val onImpression: () -> Unit,
    private val rewardListener: CrackleUserRewardListener
) : CrackleRtbRewardedAdListener {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    /**
     * No reward is given here, since onUserRewarded carries the real reward.
     */
    override fun onAdDismissed() {
        adListener.onAdDismissed()
    }

    override fun onAdDisplayed() {
        adListener.onAdDisplayed()
    }

    /**
     * The listener gets internalErrorMsg, and errMsg is used only in the
     * "onAdFailedToDisplayRewarded" report.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        // Report the failure together with the SSP and version details
        val query = NameAppender.appendName(adapter, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
        VersionReporter.reportVersion(adapter, query, "&av=1.2.6.4", AppInfo, "onAdFailedToDisplayRewarded=$errMsg")
    }

    override fun onAdImpression() {
        onImpression.invoke()
        adListener.onAdImpression()
    }

    override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
    }

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
    }

    /**
     * The RTB reward type is rebuilt as a core_sdk CrackleReward with the same amount and label,
     * e.g. amount 10, label "coins" stays 10 and "coins".
     */
    override fun onUserRewarded(rwd: CrackleReward) {
        rewardListener.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
    }
}
