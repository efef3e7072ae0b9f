package tech.jalvalor.s3

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Forwards a shown full-screen ad's events (app open, interstitial, rewarded and rewarded
 * interstitial) to the Crackle listener. [onAdFailed] is the show's close callback: as in
 * ZZS3.showRewardedAd it runs when the ad is dismissed, after the listener hears of it, and when
 * it fails to show, before the listener hears of it. Unlike FullScreenAdCallback it grants no
 * reward; rewarded formats reward through their show call.
 */
class InterstitialFullScreenCallback(
    private val crackleNewAdListener: CrackleNewAdListener,
    private val ad: ZZS3,
    private val onAdFailed: () -> Unit,
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        crackleNewAdListener.onAdDisplayed()
    }

    override fun onAdImpression() {
        crackleNewAdListener.onAdImpression()
    }

    override fun onAdClicked() {
        crackleNewAdListener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        crackleNewAdListener.onAdDismissed()
        // The close callback runs on every dismissal, not only after a failure.
        onAdFailed()
    }

    /**
     * The failure is reported with the SSP name and the Mobile Ads version, as FullScreenAdCallback
     * does.
     */
    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        // The close callback runs before the listener hears of the failure, the reverse of the
        // dismissal order.
        onAdFailed()
        crackleNewAdListener.onAdFailedToShow(AdsError(p0.code, p0.message))
        // The "s" is literal. For an ad named x, the second string reads
        // ssp=sx&core=1.2.6&sv=<Mobile Ads version>&av=1.2.6.3.
        AppInfo.reportSspException(
            "onAdFailedToShowFullScreenContent=" + p0.message,
            "ssp=s" + ad.name + "&core=1.2.6&sv=" + MobileAds.getVersion() + "&av=1.2.6.3"
        )
    }
}
