package tech.jalvalor.admanager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Forwards full-screen events from one shown ad to the Crackle listener and also reports a reward
 * to rewardListener.
 */
internal class FullScreenAdCallback(
    private val listener: CrackleNewAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val adManager: AdManagerSsp,
    private val onImpression: () -> Unit,
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        // The reward fires on every dismissal, after onAdDismissed, with a default CrackleReward
        // rather than a value from the ad.
        rewardListener.onUserRewarded(CrackleReward())
    }


    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(
            AdsError(adError.code, adError.message)
        )
        // The error text goes into the SSP report as well as to the listener, so a failed show is
        // both surfaced and logged.
        val message = "onAdFailedToShowFullScreenContentInterstitialInRewardedInterstitial=${adError.message}"
        reportSspEvent(
            appendSspInfo(adManager, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
            "&av=1.2.6.3",
            AppInfo,
            message,
        )
    }

    override fun onAdImpression() {
        // The internal impression hook runs before the public listener hears of it.
        onImpression()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }

}
