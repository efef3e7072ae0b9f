/*
 * Adapts MREC player callbacks for one banner view. Load, impression, click, display and failure
 * events go to the banner's own listener, and tracking URLs from the bid response go to
 * BidRequestManager.sendErrorLog. Quartile and viewability events only fire their trackers and
 * never reach the listener. The banner's destroyed and loadInProgress flags are used as once-only
 * guards for counting impressions and clicks in the shared AdConstants counters.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

class MrecListenerAdapter(
    private val bannerView: CrackleRtbBannerView,
    private val bidResponse: BidResponse,
    private val adm: String
) : CrackleRtbMrecListener {

    /**
     * Missing bid fields fall back to a price of 0.0, an expiry of 10800, and an empty demand
     * partner. The size comes from the banner's creative dimensions.
     */
    override fun onAdLoadSucceeded() {
        bannerView.listener?.onAdLoadSucceeded(
            AdData(
                bidResponse.price ?: 0.0,
                bannerView.creativeWidth,
                bannerView.creativeHeight,
                bidResponse.expiryTime ?: 10800,
                bidResponse.demandPartner ?: "",
                bidResponse.coreConfigParams
            )
        )
    }

    override fun onAdLoadFailed() {
        // Every load failure is reported as error code 5 with no extra detail.
        bannerView.listener?.onAdLoadFailed(AdError(5, "Internal Error"), null)
    }

    override fun onAdImpression() {
        bannerView.listener?.onAdImpression()

        // This tracker is sent on every impression callback, even the ones the counter below
        // skips.
        BidRequestManager.sendErrorLog(bidResponse.impressionTracker)
        // Count each banner's impression only once
        if (!bannerView.destroyed.get()) {
            bannerView.destroyed.set(true)
            AdConstants.impressionCount.set(AdConstants.impressionCount.get() + 1)
        }
    }

    override fun onAdClicked() {
        bannerView.listener?.onAdClicked()

        // Only the first click sends the click tracker and raises clickCount. For example, two
        // clicks reach the listener twice but count once.
        if (!bannerView.loadInProgress.getAndSet(true)) {
            BidRequestManager.sendErrorLog(bidResponse.clickTracker)
            AdConstants.clickCount.set(AdConstants.clickCount.get() + 1)
        }
    }

    override fun onAdDisplayed() {
        bannerView.listener?.onAdDisplayed()
    }

    override fun onAdFirstQuartileGenerated() {
        BidRequestManager.sendErrorLog(bidResponse.firstQuarterTracker)
    }

    override fun onAdSecondQuartileGenerated() {
        BidRequestManager.sendErrorLog(bidResponse.secondQuarterTracker)
    }

    override fun onAdThirdQuartileGenerated() {
        BidRequestManager.sendErrorLog(bidResponse.thirdQuarterTracker)
    }

    override fun onAdFourthQuartileGenerated() {
        BidRequestManager.sendErrorLog(bidResponse.fourthQuarterTracker)
    }

    override fun onAdViewabilityGenerated() {
        BidRequestManager.sendErrorLog(bidResponse.viewabilityUrl)
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        bannerView.listener?.onAdFailedToDisplay()
        // The log entry includes the ad markup and both the measured and creative sizes, so a size
        // mismatch can be seen next to the error message.
        BidRequestManager.logError(
            bannerView.impressionTracker,
            "Sdk Ver: 2.2.28 Adm is ${adm} + w: ${bannerView.measuredWidth} h: ${bannerView.measuredHeight} cW: ${bannerView.creativeWidth} cH:${bannerView.creativeHeight} Error is $errMsg",
            bannerView.demandPartner
        )
    }
}
