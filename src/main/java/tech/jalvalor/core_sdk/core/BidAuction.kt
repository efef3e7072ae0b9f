/*
 * Runs one bid round for an ad unit across the listed SSPs and hands back the best cached bid.
 * Expired bids are first pruned from the shared pendingBids queue, and the best remaining price
 * becomes a floor for each SSP request. Each SSP is then skipped, fails early, or reports an error
 * or timeout, and each of these counts down. At zero, the highest-priced matching bid is removed
 * and passed to func; otherwise errorFunc gets the last error.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import tech.jalvalor.core_sdk.AdsError

object BidAuction {
    /**
     * Shared across calls; bids leave it when pruned as expired or when taken as a round's winner.
     */
    val pendingBids = ConcurrentLinkedQueue<AdResult>()

    fun loadBids(
        context: Context,
        inAppSspFloorPriceList: List<SspFloorPrice>,
        adFormats: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        isBannerEnabled: Boolean,
        errorFunc: (AdsError) -> Unit,
        func: (AdResult) -> Unit,
    ) {
        runCatching {
            // One slot per SSP; with an empty list nothing counts down, so neither callback fires.
            var completed = inAppSspFloorPriceList.size

            fun onBidFinished(e: AdsError) {
                completed--
                if (completed != 0)
                    return

                // A bid matches when it belongs to this ad unit and its sspName is a substring of
                // a listed SSP's name. The chosen bid is removed so it cannot be delivered twice.
                val winningBid = pendingBids.asSequence()
                    .filter { it.creativeId == adUnitInfo.adUnitId && inAppSspFloorPriceList.any { price -> price.ssp.name.contains(it.sspName) } }
                    .maxByOrNull { it.price }
                    ?.also { pendingBids.remove(it) } ?: AdResult()

                if (winningBid.isActive) {
                    func(winningBid)
                    return
                }

                // Only the error from the last SSP to finish is reported.
                errorFunc(e)
            }

            pendingBids.removeAll(ExpiredBidFilter)
            // This is the best bid already held before any request. Its price raises each SSP's
            // floor, and its SSP is not asked again.
            val winningBid = pendingBids.asSequence()
                .filter { it.creativeId == adUnitInfo.adUnitId && inAppSspFloorPriceList.any { price -> price.ssp.name.contains(it.sspName) } }
                .maxByOrNull { it.price } ?: AdResult()

            inAppSspFloorPriceList.forEach { sspInfo ->
                val adSetting = adUnitInfo.adSettings.find { it.name == sspInfo.ssp.name }
                var sspAdUnitId: String = adSetting?.tag ?: ""
                // A configured tag is only used as-is for formats listed in the registry
                val useGeneratedAdUnit =
                    sspAdUnitId.isEmpty() || !FormatRegistry.configuredTagFormats.contains(adFormats[0])
                if (useGeneratedAdUnit) {
                    sspAdUnitId = AdUnitHelper.getAdUnitId(
                        adUnitInfo,
                        context,
                        sspInfo.ssp,
                        maxOf(sspInfo.floorPrice, winningBid.price)
                    )
                }
                if (winningBid.isActive && sspInfo.ssp.name == winningBid.sspName) {
                    onBidFinished(AdErrors.internalError)
                    return@forEach
                }

                if (sspAdUnitId.isNotEmpty()) {
                    val essentialPrice = maxOf(sspInfo.floorPrice, winningBid.price)

                    val effectivePrice =
                        if (AdUnitHelper.isCooldownActive(adUnitInfo)) {
                            // Under cooldown the floor is scaled by (1 - threshold) / (1 -
                            // maxRatio); threshold 0.2, maxRatio 0.5 and price 10 give 0.8 * 10 /
                            // 0.5 = 16.
                            val cooldownPercn = adUnitInfo.adSettings.find { it.name == sspInfo.ssp.name }?.threshold
                                ?: adUnitInfo.defaultRatio

                            (1.0 - cooldownPercn) * essentialPrice / (1.0 - adUnitInfo.maxRatio)
                        } else {
                            essentialPrice
                        }

                    val mrecAdUnitPricePoints =
                        AdUnitHelper.getAddOnAdUnits(adUnitInfo, context, sspInfo.ssp, effectivePrice)

                    sspInfo.ssp.getBid(
                        context,
                        sspAdUnitId,
                        if (useGeneratedAdUnit) adFormats[0] else AdFormat.N,
                        essentialPrice,
                        mrecAdUnitPricePoints,
                        (adUnitInfo.priceLimits.getOrNull(
                            adUnitInfo.sspOrder.indexOf(sspInfo.ssp.name)
                        ) ?: 0L).toDouble()
                            .times(0.25)
                            .toLong(),
                        AdCacheLookup.isNormalBannerEnabled(sspInfo.ssp.name, adUnitInfo),
                        adUnitInfo.adUnitId,
                        object : BidCallback {
                            override fun onError(adsError: AdsError) {
                                onBidFinished(adsError)
                            }

                            override fun onTimeout() {
                                onBidFinished(AdErrors.internalError)
                            }
                        },
                    )
                    // Recorded once the request is sent, whatever its outcome.
                    FreqCapTracker.recordAdLoad(sspInfo.ssp.name, adUnitInfo)
                    SdkStore.trackLoaded(adUnitInfo.adUnitId, sspInfo.ssp.name, isBannerEnabled)
                } else {
                    onBidFinished(AdErrors.internalError)
                }
            }
        }.onFailure {
            ErrorLogger.logError(it.stackTraceToString(), "MAX_BID_EXCEPTION")
        }
    }
}
