/*
 * Each fullscreen event maps to one Crackle listener call. Impressions run the caller's
 * onImpression hook before notifying the listener. Dismissal is the only event that triggers the
 * reward listener.
 */
package tech.jalvalor.admanager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s3.ZZS3

/**
 * Forwards fullscreen lifecycle events to the Crackle listener, rewards the user when the ad is
 * dismissed and reports failures to show.
 */
class FullScreenAdCallback(
    private val listener: CrackleNewAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val adManagerSsp: ZZS3,
    private val onImpression: () -> Unit,
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        // The reward follows onAdDismissed on every dismissal, with no check on how much of the ad
        // was shown.
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        listener.onAdFailedToShow(AdsError(p0.code, p0.message))
        // The report pairs the error message with the ZZS3 name and the MobileAds SDK version read
        // at call time.
        AppInfo.reportSspException(
            "onAdFailedToShowFullScreenContentInterstitialInRewardedInterstitial=" + p0.message,
            "ssp=s" + adManagerSsp.name + "&core=1.2.6&sv=" + MobileAds.getVersion() + "&av=1.2.6.3"
        )
    }

    override fun onAdImpression() {
        onImpression()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
