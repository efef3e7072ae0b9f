/*
 * Forwards the display-phase events of an RTB interstitial to a CrackleNewAdListener, and also
 * grants a reward, so that an interstitial can stand in for a rewarded ad. Clicks, displays,
 * dismissals and impressions are passed straight through. A display failure is both forwarded and
 * reported with SSP and version details. Load results reach this listener but do nothing.
 */
package tech.jalvalor.rtb

import kotlinx.serialization.json.JsonObject

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.s10.ZZS10
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class RtbInterstitialInRewardedBridge(
    private val adListener: CrackleNewAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val adapter: ZZS10,
    private val onImpression: () -> Unit
) : CrackleRtbInterstitialAdListener {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    /**
     * The interstitial listener has no reward callback, so dismissal grants a default
     * CrackleReward, sent after the dismiss event.
     */
    override fun onAdDismissed() {
        adListener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdDisplayed() {
        adListener.onAdDisplayed()
    }

    /**
     * The caller receives the adapter's internalErrorMsg, while the RTB errMsg goes only into the
     * report under this bridge's own event tag.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        // Report the failure together with the SSP and version details
        val query = NameAppender.appendName(adapter, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
        VersionReporter.reportVersion(adapter, query, "&av=1.2.6.4", AppInfo, "onAdFailedToDisplayInterstitialInRewardedInt=$errMsg")
    }

    /**
     * onImpression runs before the listener hears of the impression.
     */
    override fun onAdImpression() {
        onImpression.invoke()
        adListener.onAdImpression()
    }

    /**
     * Load outcomes are left unhandled here, as only display events are relayed.
     */
    override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
    }

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
    }
}
