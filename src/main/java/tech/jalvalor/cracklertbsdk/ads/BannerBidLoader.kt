/*
 * Requests a banner bid for the view, decodes the returned body as a JSON list of bid responses,
 * and applies the first bid to the view before calling the callback. Along the way it writes
 * dataState, adMarkup, useWebView, impressionTracker and demandPartner on the view. It reports
 * no-fill or an exception through the view's listener, and hands a list of more than one bid to
 * the view's cache.
 */
package tech.jalvalor.cracklertbsdk.ads

import kotlinx.serialization.builtins.ListSerializer
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdError
import tech.jalvalor.cracklertbsdk.network.DataState

internal class BannerBidLoader(
    private val view: CrackleRtbBannerView,
    private val callback: (BidResponse) -> Unit,
) {
    suspend fun load() {
        runCatching {
            view.dataState = DataState()

            view.dataState = BidRequestManager.generateBidRequest(
                view.context,
                view.adUnitId,
                view.floorPrice,
                1,
                view.adSizes,
                view.requireConfigParams
            )

            val bidResponse = view.dataState?.data
            if (bidResponse == null) {
                view.listener?.onAdLoadFailed(AdError.NO_FILL, null)
                return@runCatching
            }

            // The body is decoded as a JSON array, so a body that fails to decode throws here and
            // is reported by onFailure as EXCEPTION, not NO_FILL.
            val bidResponseList = ApiRequests.lenientJson.decodeFromString(
                ListSerializer(BidResponse.serializer()),
                bidResponse
            )

            // first() throws on an empty array, so an empty response also ends as EXCEPTION.
            val bid = bidResponseList.first()

            if (bid.adm != null) {
                BidRequestManager.loggingEnabled.set(bid.logEnabled == 1)
                view.adMarkup = bid.adm
                // Uses the web view unless the creative type is VAST; with no creative type, it
                // falls back to searching the markup for a "<VAST" tag.
                view.useWebView.set(
                    bid.creativeType?.let { it != "VAST" } ?: !view.adMarkup.contains("<VAST")
                )

                // The callback runs before impressionTracker and demandPartner are assigned, so
                // the view still holds their earlier values at that point.
                callback(bid)

                // Calling toString on a null tracker stores the text "null" rather than null.
                view.impressionTracker = bid.impressionTracker
                    ?.let { AdConstants.processTracker(it) }
                    .toString()
                view.demandPartner = bid.demandPartner.toString()
            } else {
                view.listener?.onAdLoadFailed(AdError.NO_FILL, bid.coreConfigParams)
            }

            // Opt and VAST params are saved whether or not the bid carried markup.
            bid.optParams?.let { AdConstants.saveOptParams(view.context, it, 1) }
            bid.vastParams?.let { AdConstants.saveVastParams(view.context, it) }

            // The whole list, first bid included, is cached only when it holds two or more bids.
            if (bidResponseList.size > 1) {
                CrackleRtbBannerView.cacheBidResponses(
                    view,
                    bidResponseList
                )
            }
        }.onFailure {
            view.listener?.onAdLoadFailed(AdError.EXCEPTION, null)
        }
    }
}
