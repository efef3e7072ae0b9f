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

/**
 * Relays RTB interstitial callbacks to a CrackleNewAdListener and turns each dismissal into a
 * reward for a CrackleUserRewardListener. Display failures go to the listener and are also
 * reported with the SSP and version query. The impression hook runs before the listener's
 * impression callback. Both load callbacks are empty.
 */
class RtbInterstitialRewardBridge(
    private val adListener: CrackleNewAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val adapter: ZZS10,
    private val onImpression: () -> Unit
) : CrackleRtbInterstitialAdListener {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    /**
     * A default CrackleReward is granted on every dismissal, after the dismiss event, because no
     * reward event arrives from an interstitial.
     */
    override fun onAdDismissed() {
        adListener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdDisplayed() {
        adListener.onAdDisplayed()
    }

    /**
     * errMsg is kept out of the listener callback and appears only in the report text.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        // Report the failure together with the SSP and version details
        val query = NameAppender.appendName(adapter, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
        VersionReporter.reportVersion(adapter, query, "&av=1.2.6.4", AppInfo, "onAdFailedToDisplayInterstitialInRewarded=$errMsg")
    }

    /**
     * The impression hook comes first, so its work is done before the listener reacts.
     */
    override fun onAdImpression() {
        onImpression.invoke()
        adListener.onAdImpression()
    }

    override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
    }

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
    }
}
