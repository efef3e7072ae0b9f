/*
 * Forwards each bid response it is invoked with to the banner view's processBidResponse method.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

private class BidResponseHandler(private val view: CrackleRtbBannerView) :
    (BidResponse) -> Unit {
    override fun invoke(bid: BidResponse) {
        view.processBidResponse(bid)
    }
}
