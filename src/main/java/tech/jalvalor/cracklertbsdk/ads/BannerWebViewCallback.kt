/*
 * Reports errors from a banner's WebView. Every error is logged together with the markup, the
 * measured size and the creative size, and only internal errors also notify the banner listener.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.WebViewAd
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener

internal class BannerWebViewCallback(
    val bannerView: CrackleRtbBannerView,
    val response: BidResponse,
    private val adm: String
) : WebViewAd {

    override fun reportError(errMsg: String, isInternal: Boolean) {
        // A non-internal error is only logged; the listener never hears of it.
        if (isInternal)
            bannerView.listener?.onAdFailedToDisplay()

        BidRequestManager.logError(
            bannerView.impressionTracker,
            "Sdk Ver: 2.2.28 " +
                    " Adm is $adm" +
                    " w: ${bannerView.measuredWidth}" +
                    " h: ${bannerView.measuredHeight}" +
                    " cW: ${bannerView.creativeWidth}" +
                    " cH:${bannerView.creativeHeight}" +
                    " Error is $errMsg ",
            bannerView.demandPartner
        )
    }

}
