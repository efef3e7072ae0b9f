/*
 * Relays display events of a CrackleRtbInterstitialAd to its app listener, then updates the ad's
 * flags and shared counters. It passes tracker URLs from the bidResponse that fetchAd stored to
 * BidRequestManager. Dismissal and display failure both clear loaded and drop the activity
 * reference. Every body catches and drops any Throwable, so a failing listener or tracker call
 * stays inside the callback.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.listeners.AdEventListener

class CrackleRtbAdEventListener(val ad: CrackleRtbInterstitialAd) : AdEventListener {
    override fun onAdDismissed() {
        try {
            ad.listener?.onAdDismissed()
            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
        } catch (e: Throwable) {

        }
    }

    override fun onAdClicked() {
        try {
            ad.listener?.onAdClicked()
            // isDisplaying acts as a once-only guard: clickCount grows on the first click only,
            // while the listener hears every click.
            if (!ad.isDisplaying.get()) {
                ad.isDisplaying.set(true)
                AdConstants.clickCount.set(AdConstants.clickCount.get() + 1)
            }
            // The click tracker is sent on every click, outside the guard above.
            ad.bidResponse?.clickTracker?.let { BidRequestManager.sendErrorLog(it) }
        } catch (e: Throwable) {

        }
    }

    override fun onAdDisplayed() {
        try {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            ad.isShowing.set(true)
            // isLoading marks that the impression was already counted. Later display events still
            // reach the listener and set isShowing, but they skip the counter and the impression
            // tracker.
            if (ad.isLoading.get()) {
                return
            }

            ad.isLoading.set(true)
            AdConstants.impressionCount.set(AdConstants.impressionCount.get() + 1)
            ad.bidResponse?.impressionTracker?.let { BidRequestManager.sendErrorLog(it) }
        } catch (e: Throwable) {

        }
    }

    override fun onAdViewabilityGenerated() {
        try {
            ad.bidResponse?.viewabilityUrl?.let { BidRequestManager.sendErrorLog(it) }
        } catch (e: Throwable) {

        }
    }

    override fun onAdFailedToDisplay(errCode: Int, errMsg: String) {
        try {
            ad.listener?.onAdFailedToDisplay(errMsg)
            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            // Builds a diagnostic message from the ad's download, playback, connection and device
            // fields and the failing markup. It is logged against the impression URL and demand
            // partner that fetchAd set.
            val errStr =
                "Sdk Ver: 2.2.28  assetDownloaded: ${ad.isDownloading}" + "  assetDownloadedPassed: ${ad.isLocalVideoPlaying}" + "  connectionType: ${ad.connectionType} Device Info: ${ad.deviceInfo} Time is :" + " ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $errCode\n=Adm is \n ${ad.adm}"
            BidRequestManager.logError(
                ad.impressionUrl,
                errStr, ad.demandPartner
            )
        } catch (e: Throwable) {

        }
    }
}
