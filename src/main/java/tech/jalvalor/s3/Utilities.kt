package tech.jalvalor.s3

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Relays a shown rewarded ad's events, as ZZS3.showRewardedAd and showRewardedInterstitialAd call
 * them, to the older listener (when given) and to the new one. The SSP name, format and the show's
 * id travel with each event; only a failure to show uses them, for its report.
 */
internal object Utilities {

    /** The ad is on screen: the listeners hear it displayed, and the new one its impression. */
    fun onAdImpression(
        sspName: String,
        adFormat: AdFormat,
        id: Int,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener
    ) {
        // The older listener, when given, hears first. The new one then gets both displayed and
        // impression.
        crackleAdListener?.onAdDisplayed()
        crackleNewAdListener.onAdDisplayed()
        crackleNewAdListener.onAdImpression()
    }

    fun onAdClicked(
        sspName: String,
        adFormat: AdFormat,
        id: Int,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener
    ) {
        // The older listener, when given, hears first, then the new one.
        crackleAdListener?.onAdClicked()
        crackleNewAdListener.onAdClicked()
    }

    fun onAdClosed(
        sspName: String,
        adFormat: AdFormat,
        id: Int,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener
    ) {
        // Dismissal reaches the listeners in the same order as the other events.
        crackleAdListener?.onAdDismissed()
        crackleNewAdListener.onAdDismissed()
    }

    /**
     * Both listeners get the network's code and message; the failure is then reported with the
     * SSP name and the Mobile Ads version, as the adapter's other show failures are.
     */
    fun onAdFailedToDisplay(
        sspName: String,
        adError: AdError,
        adFormat: AdFormat,
        id: Int,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener
    ) {
        // The same AdsError goes to both listeners.
        val error = AdsError(adError.code, adError.message)
        crackleAdListener?.onAdFailedToShow(error)
        crackleNewAdListener.onAdFailedToShow(error)
        // The "s" is literal. For sspName x, the second string reads ssp=sx&core=1.2.6&sv=<Mobile
        // Ads version>&av=1.2.6.3.
        AppInfo.reportSspException(
            "onAdFailedToShowFullScreenContent=${adError.message}",
            "ssp=s$sspName&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
        )
    }

    /**
     * A paid event of a shown rewarded ad. The callers do not pass the show's revenue callback
     * (their comments say so), so the value has nowhere to go and is dropped here.
     */
    fun onPaidEvent(adValue: AdValue, adFormat: AdFormat, sspName: String, id: Int) {
    }
}
