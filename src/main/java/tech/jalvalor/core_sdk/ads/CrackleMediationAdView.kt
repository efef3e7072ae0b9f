/*
 * Runs a mediated banner slot: the app sets sizes, an ad unit and listeners, calls loadAd, and
 * takes the rendered banner from getView. loadAd resolves the ad unit, may put an adaptive size
 * first, then calls requestAd. requestAd shows a matching ad from AdCacheManager; if none
 * qualifies, it starts AdLoader2.load with a completion callback that re-enters requestAd under
 * the same request id. AdLoader2 walks the SSPs allowed for the ad unit: bidding SSPs go through
 * BidAuction, and the rest load in batches of batchSize from a sorted list. A per-request counter
 * and load timers decide when to move on, and loadNextFallback ends the chain with an in-house
 * placement, a delayed non-main retry and the completion callback. State shared across views sits
 * in AdCacheManager, AdViewRegistry and loadingFlag, while each view's current ad, price, formats
 * and refresh task are dropped by releaseAd and destroyInternal.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AdCacheLookup
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdReturnedListener
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdRefreshGate
import tech.jalvalor.core_sdk.core.KeyCheck
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdReturnTracker
import tech.jalvalor.core_sdk.core.isActive
import tech.jalvalor.core_sdk.core.withoutSsp
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.getAdUnitId
import tech.jalvalor.core_sdk.core.getAddOnAdUnits
import tech.jalvalor.core_sdk.core.getInHouseAd
import tech.jalvalor.core_sdk.core.isCooldownActive
import tech.jalvalor.core_sdk.core.isFloorPriceEligible
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.addAdAttribution
import tech.jalvalor.core_sdk.core.removeAdAttribution
import tech.jalvalor.core_sdk.core.AdViewRegistry
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.BidAuction
import tech.jalvalor.core_sdk.core.BidNoticeTracker
import tech.jalvalor.core_sdk.core.CacheAd
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.FloorPriceStore
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.SspBidSorter
import tech.jalvalor.core_sdk.core.SspFloorPrice
import tech.jalvalor.core_sdk.core.getSspsByLoad
import tech.jalvalor.core_sdk.core.FreqCapTracker
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Each instance keeps its own current ad, price, format list and refresh task. The loader reaches
 * the view only through the onAdLoadCompleted and refreshAd lambdas that requestAd passes in,
 * since AdLoader2.load takes no view.
 */
class CrackleMediationAdView(private val context: Context) {

    companion object {
        /**
         * Shared by every instance; requestAd calls it, and AdLoader2 routes its own recursive
         * loadSsp, tryNextSsp and load calls through it.
         */
        val loader = AdLoader2
        /**
         * One process-wide flag handed to AdUnitLoader.checkAdFrequency on every load of every
         * view; its meaning is set by that method.
         */
        val loadingFlag = AtomicBoolean(false)

        /**
         * Sent when the Android version is blocked, posted to the main thread by loadAd. The three
         * no-fill helpers are identical: each gives AdErrors.noFill to both listener kinds, either
         * of which may be null.
         */
        private fun notifyNoFillOne(view: CrackleMediationAdView) {
            view.adListener?.onAdFailedToLoad(AdErrors.noFill)
            view.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }
        /**
         * Sent by loadAd when FloorPriceStore already holds the current bidPrice under the B
         * format name.
         */
        private fun notifyNoFillTwo(view: CrackleMediationAdView) {
            view.adListener?.onAdFailedToLoad(AdErrors.noFill)
            view.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }
        /**
         * Sent by requestAd when no usable cached ad exists and KeyCheck reports the request id,
         * unless an ad was already returned for it.
         */
        private fun notifyNoFillThree(view: CrackleMediationAdView) {
            view.adListener?.onAdFailedToLoad(AdErrors.noFill)
            view.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }
        /**
         * Runs on the scheduler thread when a refresh fires. It loads a fresh ad and then
         * schedules the next refresh, so refreshes chain until pauseAutoRefresh cancels the
         * pending task.
         */
        private fun refreshAdTask(view: CrackleMediationAdView) {
            view.loadAd()
            view.startAutoRefresh()
        }
        /**
         * Swaps the shown ad for one taken from the cache; requestAd posts it to the main thread.
         */
        private fun showCachedAd(view: CrackleMediationAdView, cacheAd: CacheAd) {
            // The previous ad is released first, which may move it back into the expiring pool,
            // before the new one becomes currentAd.
            view.releaseAd()
            view.currentAd = cacheAd
            // While the ad is on screen it no longer waits in the expiring pool.
            AdCacheManager.expiringAds.remove(cacheAd)

            // A reusable ad (cacheMode other than 0 and 1, with a request id) goes back into
            // cachedAds. releaseAd can then find it by adRequestId and return it to expiringAds
            // instead of destroying it.
            if (cacheAd.adUnitInfo.cacheMode != 0 && cacheAd.adUnitInfo.cacheMode != 1 && cacheAd.adRequestId.isNotEmpty()) {
                AdCacheManager.cachedAds.add(cacheAd)
            }
            // postImpression gets the ad unit's frequency cap and id; it is skipped once
            // destroyInternal has cleared the formats.
            if (view.adFormats.isNotEmpty()) {
                AdUnitLoader.postImpression(
                    cacheAd.adUnitInfo.frequencyCap,
                    cacheAd.adUnitInfo.adUnitId
                )
            }

            // Listeners hear onAdLoaded only if firstAdRequest was still true, since getAndSet
            // clears it here and loadNextFallback may clear it too, or whenever
            // AppInfo.cachedValue is empty; later refreshes replace the ad silently. The value is
            // the eCPM from SspBidSorter.getCacheAdEcpm when config.z is set, otherwise 0.0.
            if (view.firstAdRequest.getAndSet(false) || (AppInfo.cachedValue.isEmpty())) {
                view.adListener?.let {
                    it.onAdLoaded(
                        if (AdCacheManager.config.z) {
                            SspBidSorter.getCacheAdEcpm(
                                    cacheAd,
                                    view.bidPrice
                            )
                        } else {
                            0.0
                        }
                    )
                }
                // The newer listener gets a CrackleAd carrying the same value plus the cached
                // creative's width and height.
                view.newAdListener?.let {
                    it.onAdLoaded(
                        CrackleAd(
                            if (AdCacheManager.config.z) {
                                SspBidSorter.getCacheAdEcpm(
                                        cacheAd,
                                        view.bidPrice
                                )
                        } else {
                            0.0
                        },
                        cacheAd.crackleAd.width,
                        cacheAd.crackleAd.height
                    ))
                }
            }
        }
        /**
         * Teardown that runs on the main thread through destroy; the getAndSet makes every call
         * after the first return at once.
         */
        private fun destroyInternal(view: CrackleMediationAdView) {
            if (view.destroyed.getAndSet(true)) return
            // The pending refresh is cancelled before any state is cleared, so no further
            // scheduled refresh is left for this view.
            view.pauseAutoRefresh()
            try {
                // The view is removed from every activity container in the registry; a failure is
                // logged and teardown goes on.
                for ((_, container) in AdViewRegistry.activityAdViews.entries) {
                    container.adViewMap.remove(view)
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "REMOVE_ACTIVITY_AD_VIEW_EXCEPTION"
                )
            }
            // The ad is released while listeners are still set. The cleared formats make later
            // startAutoRefresh and sendLossNotice calls return early, and requestAd already stops
            // on the destroyed flag.
            view.releaseAd()
            view.adListener = null
            view.newAdListener = null
            view.refreshTask = null
            view.adFormats.clear()
            view.adUnitId = ""
            view.bidPrice = 0.0
        }
    }

    /**
     * Stateless pipeline that turns one ad request into SSP loads. Every method takes the whole
     * request context as parameters and passes it on, so the only state between steps lives in
     * RequestCounter, AdReturnTracker, AdCacheManager and the AtomicBoolean flags handed along.
     */
    object AdLoader2 {
        /**
         * Entry point for main loads from requestAd and for background refills and retries. By
         * default a call gets a fresh timestamp id and is a non-main load whose completion and
         * refresh callbacks do nothing.
         */
        fun load(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            isTestAd: Boolean = false,
            bidPrice: Double = 0.0,
            isMainRequest: Boolean = false,
            isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
            onAdLoadCompleted: () -> Unit = {},
            refreshAd: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                // With no formats there is nothing to request, but a main request still completes,
                // so requestAd is re-entered.
                if (adFormat.isEmpty()) {
                    if (isMainRequest) onAdLoadCompleted()
                    return
                }
                val flag = loadingFlag
                // Both tasks are built up front and handed to AdUnitLoader.checkAdFrequency with
                // the shared loadingFlag. The task taking adRequestId carries the main-request
                // flag and every callback; the other is built without the id, the main flag or the
                // completion callback.
                val errorHandler = MediationLoadTask(context, adFormat, adUnitInfo, isTestAd, bidPrice, refreshAd, retryCount)
                val successHandler = MediationLoadWithIdTask(context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount)
                AdUnitLoader.checkAdFrequency(adUnitInfo, isMainRequest, flag, onAdLoadCompleted, errorHandler, successHandler)
                // Launch time for the ad unit is recorded after the check has been handed off.
                SdkStore.trackLaunchTime(adUnitInfo.adUnitId)
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "1"
                )
                // A failure ends a main request by calling the completion callback, so requestAd
                // is not left waiting; every catch block in this object ends the same way for main
                // requests.
                if (isMainRequest) onAdLoadCompleted()
            }
        }

        /**
         * Counts one finished SSP for the request id and calls loadNextFallback only when the last
         * expected answer arrives.
         */
        fun loadFromSspSequence(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isMainRequest: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            biddingDone: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                RequestCounter.increment(adRequestId)
                // A batch-mode request waits for at most batchSize answers, while a one-by-one
                // request waits for every SSP. Example: batchSize 3 with 5 SSPs expects 3, and
                // batchSize 1 with 4 SSPs expects 4.
                val expectedCount = if (adUnitInfo.batchSize == 1) totalSspCount else minOf(totalSspCount, adUnitInfo.batchSize)
                // Fall back only once every SSP of the sequence has answered
                if (RequestCounter.count(adRequestId) == expectedCount) {
                    // The counter for this id is cleared before the fallback runs, so any later
                    // answers count again from zero.
                    RequestCounter.clear(adRequestId)
                    loadNextFallback(
                        context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, crackleInAppBid, biddingDone, sspSequence, retryCount, placement
                    )
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "6"
                )
                if (isMainRequest) onAdLoadCompleted()
            }
        }

        /**
         * Picks and starts the SSPs for one step of the waterfall, beginning at startIndex of the
         * sorted list; tryNextSsp calls it again to move on. The attempt value counts delayed
         * retries when no SSP is eligible.
         */
        fun loadNextSsp(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isMainRequest: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            attempt: Int,
            startIndex: Int,
            crackleInAppBid: AdResult,
            biddingDone: Boolean,
            adsError: AdsError,
            retryCount: Int,
        ) {
            try {
                val sspOrder = adUnitInfo.sspOrder
                // Candidates in test mode are the SSPs that support test ads. Otherwise they are
                // the SSPs listed in the ad unit's sspOrder, except key "13", which
                // loadNextFallback uses on its own.
                val filteredSsps = AdCacheManager.sspByName
                    .filter {
                        if (CrackleSettings.isTestAdEnabled() == true || isTestAd) {
                            it.value.isCrackleTestAdSupported()
                        } else {
                            sspOrder.contains(it.key) && it.key != "13"
                        }
                    }
                    .filter {
                        // Each candidate must support the primary format or support bidding, and
                        // must pass the floor check at the highest of bidPrice, the in-app bid
                        // price and the default price (0.5, 1.2 and 0.8 give 1.2).
                        // Frequency-capped SSPs drop out, and an empty result becomes null.
                        it.value.isBannerAdSupported(adFormat[0]) || it.value.isBidSupported()
                    }
                    .filter { (_, ssp) ->
                        adUnitInfo.isFloorPriceEligible(
                            context,
                            ssp,
                            maxOf(bidPrice, maxOf(crackleInAppBid.price, adUnitInfo.defaultPrice))
                        )
                    }
                    .filter { !FreqCapTracker.isFrequencyCapped(it.key, adUnitInfo) }
                    .takeIf { it.isNotEmpty() }

                if (filteredSsps != null) {
                    // In one-by-one mode the auction runs first: bidding SSPs are sorted and sent
                    // to BidAuction, whose two handlers carry the request on, and this step
                    // returns without loading any waterfall SSP.
                    if (adUnitInfo.batchSize == 1 && !biddingDone) {
                        val bidEligible = filteredSsps
                            .filter { it.value.isBidSupported() }
                            .values
                            .toMutableList()

                        if (bidEligible.isNotEmpty()) {
                            val sorted = SspBidSorter.sortSsps(
                                bidEligible,
                                adUnitInfo,
                                "",
                                crackleInAppBid,
                                bidPrice
                            )

                            BidAuction.loadBids(
                                context,
                                sorted,
                                adFormat,
                                adUnitInfo,
                                isMainRequest,
                                AdsErrorHandler(
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    bidPrice,
                                    isMainRequest,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    attempt,
                                    startIndex,
                                    crackleInAppBid,
                                    retryCount
                                ),
                                SuccessHandler(
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    bidPrice,
                                    isMainRequest,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    attempt,
                                    startIndex,
                                    adsError,
                                    retryCount
                                )
                            )

                            return
                        }
                    }

                    // In one-by-one mode the waterfall holds only non-bidding SSPs. In batch mode
                    // it holds every candidate, and bidding SSPs then run their own one-SSP
                    // auction inside loadSsp.
                    val sspList = if (adUnitInfo.batchSize == 1)
                        filteredSsps
                            .filter { !it.value.isBidSupported() }
                            .values
                            .toMutableList()
                    else
                        filteredSsps.values.toMutableList()

                    val sortedSsps = SspBidSorter.sortSsps(sspList, adUnitInfo, adRequestId, crackleInAppBid, bidPrice)

                    // sspSequence goes into the request bundle in loadBannerFromSsp. In one-by-one
                    // mode it is the in-app bid winner's name, then the sorted waterfall, then the
                    // other bidders, joined with no separator; in batch mode it is the waterfall
                    // entries ordered by SSP name and joined through NameSelector.
                    val sspSequence = if (adUnitInfo.batchSize == 1) {
                        val bidSupported = filteredSsps
                            .filter { it.value.isBidSupported() && it.value.name != crackleInAppBid.sspName }
                            .values
                            .toMutableList()

                        val seq = StringBuilder().append(crackleInAppBid.sspName).append(
                            sortedSsps.joinToString("") { it.ssp.name }
                        ).append(
                            bidSupported.joinToString("") { it.name }
                        )
                        seq.toString()
                    } else {
                        sortedSsps.sortedBy { it.ssp.name }.joinToString("", transform = NameSelector)
                    }

                    // An in-app bid adds one slot to the total, so the sequence counter also waits
                    // for that SSP. Example: 4 waterfall SSPs plus a bid winner give totalSsps 5.
                    val bidSlot = if (crackleInAppBid.sspName.isNotEmpty()) {
                        1
                    } else {
                        0
                    }
                    val totalSsps = sortedSsps.size + bidSlot
                    if (startIndex < sortedSsps.size) {
                        // Starts up to batchSize SSPs from startIndex, and getOrNull skips slots
                        // past the end. Example: 5 SSPs, batchSize 2 and startIndex 4 load only
                        // index 4.
                        val maxSsps = adUnitInfo.batchSize + startIndex
                        var j = startIndex
                        while (j < maxSsps) {
                            val ssp = sortedSsps.getOrNull(j)
                            if (ssp != null) {
                                loader.loadSsp(
                                    ssp.ssp,
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    bidPrice,
                                    isMainRequest,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    j,
                                    sortedSsps.size,
                                    totalSsps,
                                    ssp.floorPrice,
                                    crackleInAppBid,
                                    biddingDone,
                                    sspSequence,
                                    retryCount,
                                    null
                                )
                            }
                            j++
                        }
                    } else {
                        // Once the waterfall is used up, the active in-app bid winner is loaded at
                        // its own bid price if it is still a candidate. If it is not among the
                        // candidates, the method returns without reaching the fallback.
                        if (crackleInAppBid.isActive) {
                            val topSsp =
                                filteredSsps.entries.firstOrNull { it.key == crackleInAppBid.sspName }
                                    ?: return
                            loader.loadSsp(
                                topSsp.value, context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted,
                                refreshAd, startIndex, sortedSsps.size, totalSsps, crackleInAppBid.price, crackleInAppBid, biddingDone, sspSequence, retryCount, null
                            )
                        } else {
                            // With no active bid winner either, the request goes to the fallback
                            // with an empty sequence.
                            loadNextFallback(context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, startIndex, sortedSsps.size, totalSsps, crackleInAppBid, biddingDone, "", retryCount, null)
                        }

                    }
                } else {
                    // No eligible SSP yet: try once more after a short delay
                    if (attempt < 1) {
                        // Only one retry happens, 200 ms later; a second empty result goes to the
                        // fallback with zero SSP counts.
                        SdkExecutors.runBackgroundTaskWithDelay(
                            {
                                loadNextSsp(
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    bidPrice,
                                    isMainRequest,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    attempt + 1,
                                    startIndex,
                                    crackleInAppBid,
                                    biddingDone,
                                    adsError,
                                    retryCount
                                )
                            },
                            200L
                        )
                    } else {
                        loadNextFallback(context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, startIndex, 0, 0, crackleInAppBid, biddingDone, "", retryCount, null)
                    }
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "2"
                )
                if (isMainRequest) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Starts one SSP for the request, or counts it as answered when it cannot load this
         * format.
         */
        fun loadSsp(
            ssp: SSP,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isMainRequest: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            sspPrice: Double,
            crackleInAppBid: AdResult,
            biddingDone: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?,
        ) {
            try {
                // In one-by-one mode the in-app bid winner is requested with its creativeId. Every
                // other SSP gets the ad unit id resolved for its price.
                val adUnitIdForSsp = if (crackleInAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1)
                    crackleInAppBid.creativeId
                else
                    adUnitInfo.getAdUnitId(context, ssp, sspPrice)

                // The pair's second list names the SSPs that may load this format; its first list
                // goes into the request bundle as sspNames.
                val adTypePair = context.getSspsByLoad(adFormat[0])

                // The SSP loads only when it is in that list and has either a resolved ad unit id
                // or a placement.
                if (adTypePair.second.contains(ssp.name) && (adUnitIdForSsp.isNotEmpty() || placement != null)) {
                    // In batch mode a bidding SSP goes through a one-SSP auction at its floor.
                    // createLoadTask runs here for the main-request timer it arms; the listener it
                    // returns is not kept.
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        createLoadTask(
                            ssp.name, context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, crackleInAppBid, biddingDone, sspSequence, retryCount, System.currentTimeMillis(), placement)

                        BidAuction.loadBids(
                            context,
                            listOf(SspFloorPrice(ssp, sspPrice)),
                            adFormat,
                            adUnitInfo,
                            isMainRequest,
                            RetryHandler(
                                context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, crackleInAppBid, biddingDone, sspSequence, retryCount, placement
                            ),
                            LoadHandler(
                                adTypePair,
                                adUnitInfo, ssp, context, isFirstAdRequest, adFormat, adRequestId, isTestAd, bidPrice, isMainRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, biddingDone, sspSequence, retryCount, placement
                            )
                        )
                    } else {
                            // Non-bidding SSPs, and bidding ones in one-by-one mode, load
                            // directly. A placement's ad unit id takes precedence over the
                            // resolved one, and only non-bidding loads are recorded for frequency
                            // capping.
                            loadBannerFromSsp(
                                adUnitInfo,
                                ssp,
                                context,
                                isFirstAdRequest,
                                adFormat,
                                adRequestId,
                                isTestAd,
                                bidPrice,
                                isMainRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                sspIndex,
                                sspCount,
                                totalSspCount,
                                biddingDone,
                                sspSequence,
                                retryCount,
                                placement,
                                placement?.adUnitId ?: adUnitIdForSsp,
                                sspPrice,
                                crackleInAppBid,
                                adTypePair.first,
                                !ssp.isBidSupported()
                            )
                    }
                } else {
                    // An SSP that cannot load still counts as an answer, and in one-by-one mode
                    // the waterfall also moves on at once through tryNextSsp with a fresh flag.
                    if (adUnitInfo.batchSize == 1) {
                        tryNextSsp(
                            AtomicBoolean(false), ssp.name, context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, crackleInAppBid, biddingDone, sspSequence, retryCount, placement
                        )
                    }
                    loadFromSspSequence(
                        context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, crackleInAppBid, biddingDone, sspSequence, retryCount, placement
                    )
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "3"
                )
                if (isMainRequest) onAdLoadCompleted.invoke()
            }
        }

        
        /**
         * Builds the banner request for one SSP and hands it to ssp.loadBannerAd, together with
         * the listener from createLoadTask.
         */
        fun loadBannerFromSsp(
            adUnitInfo: AdUnitInfo,
            ssp: SSP,
            context: Context,
            isFirstAdRequest: AtomicBoolean,
            adFormat: List<AdFormat>,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isMainRequest: Boolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            biddingDone: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?,
            sspAdUnitId: String,
            sspPrice: Double,
            crackleInAppBid: AdResult,
            sspNames: List<String>,
            trackRequest: Boolean,
        ) {
            try {
                val sspOrder = adUnitInfo.sspOrder
                val name = ssp.name

                // The SSP's timeout sits in sspTimeouts at the index of its name in sspOrder; a
                // missing name or a short list gives 0. Example: sspOrder [a, b] with timeouts
                // [3000] gives 0 for b.
                val index = sspOrder.indexOf(name).takeIf { it >= 0 && it < adUnitInfo.sspTimeouts.size }
                val sspTimeout = index?.let { adUnitInfo.sspTimeouts[it].toLong() } ?: 0L

                // Collapsible positions are only kept for the first request when the ad unit asks for it
                val formats = if (isFirstAdRequest.get() && adUnitInfo.collapsibleAllowed) {
                    adFormat
                } else {
                    // In every other case collapsible positions are dropped: B and LB become their
                    // defaults, and an AB is rebuilt from its width and type alone.
                    adFormat.map { format ->
                        when (format) {
                            is AdFormat.B -> AdFormat.B()
                            is AdFormat.LB -> AdFormat.LB()
                            is AdFormat.AB -> AdFormat.AB(format.width, format.type)
                            else -> format
                        }
                    }
                }

                // The listener gets the unmapped adFormat and the current time; for main requests
                // this call also arms the load timer.
                val loadListener = createLoadTask(
                    ssp.name, context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, crackleInAppBid, biddingDone, sspSequence, retryCount, System.currentTimeMillis(), placement
                )
                val onImpression: () -> Unit = { SdkStore.trackImpression(adUnitInfo.adUnitId, placement, context, ssp.name) }

                val onRevenue: (Double) -> Unit = { revenue -> SdkStore.trackRevenue(revenue, adUnitInfo.adUnitId, ssp.name) }
                // With an in-house placement, targeting is that placement's six fields; otherwise
                // it is the in-app bid payload.
                val targeting = placement?.let {
                    listOf(it.adUnitId, it.ssp, it.priority, it.adFormat, it.adUnit, it.adState)
                } ?: crackleInAppBid.payload

                val addOnAdUnits: Map<AdFormat, Pair<String, Double>> =
                    if (ssp.isAddOnAdUnitIdSupported(adFormat[0])) {
                        // During a cooldown, the price used to pick add-on ad units is rescaled by
                        // this SSP's threshold, or the default ratio, against maxRatio. Example:
                        // sspPrice 2.0, share 0.2 and maxRatio 0.5 give 2.0 × 0.8 / 0.5 = 3.2.
                        val adjustedPrice = if (adUnitInfo.isCooldownActive()) {
                            val entry = adUnitInfo.settings.firstOrNull { it.name == ssp.name }
                            val share = entry?.threshold ?: adUnitInfo.defaultRatio
                            sspPrice * (1.0 - share) / (1.0 - adUnitInfo.maxRatio)
                        } else {
                            sspPrice
                        }
                        adUnitInfo.getAddOnAdUnits(context, ssp, adjustedPrice)
                    } else {
                        emptyMap()
                    }

                val loadTimeout = adUnitInfo.loadTimeout
                val extendedTimeout = adUnitInfo.bidTimeout

                // Bidding SSPs get three quarters of their timeout, so 4000 ms becomes 3000 ms.
                // The outcome arrives through loadListener, not as a return value.
                ssp.loadBannerAd(
                    context,
                    sspAdUnitId,
                    formats,
                    loadListener,
                    onImpression,
                    onRevenue,
                    sspPrice,
                    targeting,
                    addOnAdUnits,
                    loadTimeout,
                    extendedTimeout,
                    AdCacheManager.buildAdRequestBundle(context, ssp, sspAdUnitId, bidPrice, sspSequence, isMainRequest, sspNames),
                    adUnitInfo.placementType,
                    if (ssp.isBidSupported()) (sspTimeout * 0.75).toLong() else sspTimeout,
                    AdCacheLookup.isNormalBannerEnabled(ssp.name, adUnitInfo),
                    adUnitInfo.adUnitId,
                    adRequestId,
                    false,
                    isTestAd
                )

                // Whether this load counts toward the frequency cap is decided by the caller,
                // which passes true only for non-bidding SSPs.
                if (trackRequest) {
                    FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                }

                // Recorded after the request reaches the SSP; an exception before this point skips
                // it.
                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, isMainRequest)
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "3F"
                )
                if (isMainRequest) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Moves a request past one SSP. Nothing happens once AdReturnTracker reports the id, and
         * the flag makes the call a one-shot for whoever shares it.
         */
        fun tryNextSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isMainRequest: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            biddingDone: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?,
        ) {
            try {
                if (AdReturnTracker.isAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true))
                    return

                // For a main request, an active in-app bid from another SSP is tried next, before
                // the rest of the waterfall, at its bid price and with isMainRequest true.
                if (isMainRequest && crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                    AdCacheManager.sspByName[crackleInAppBid.sspName]?.let {
                        loader.loadSsp(
                            it,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            bidPrice,
                            true,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            sspIndex,
                            sspCount,
                            totalSspCount,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            biddingDone,
                            sspSequence,
                            retryCount,
                            placement
                        )
                    }
                } else {
                    // In every other case the next waterfall slot loads with the retry attempt
                    // reset and this SSP removed from the bid through withoutSsp. Example:
                    // sspIndex 1 of 3 starts index 2.
                    if (sspIndex < sspCount - 1) {
                        loadNextSsp(context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, 0, sspIndex + 1, crackleInAppBid.withoutSsp(sspName), biddingDone, AdErrors.internalError, retryCount)
                    } else if (crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                        AdCacheManager.sspByName[crackleInAppBid.sspName]?.let {
                            loader.loadSsp(
                                it,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                bidPrice,
                                isMainRequest,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                sspIndex,
                                sspCount,
                                totalSspCount,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                biddingDone,
                                sspSequence,
                                retryCount,
                                placement
                            )
                        }
                    }
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "5"
                )
                if (isMainRequest) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Creates the result listener for one SSP load. For main requests it also arms a load
         * timer that shares the listener's isAdStatusReturned flag.
         */
        fun createLoadTask(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isMainRequest: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            biddingDone: Boolean,
            sspSequence: String,
            retryCount: Int,
            requestTime: Long,
            placement: AdPlacement?,
        ): MediationAdViewListener {
            val isAdStatusReturned = AtomicBoolean(false)
            if (isMainRequest) {
                try {
                    // Move on to the next SSP if this one does not answer within the load timeout
                    if (adUnitInfo.loadTimeout != 0L && placement == null) {
                        // In one-by-one mode every SSP gets a timer that advances the waterfall
                        // and counts this SSP as answered.
                        if (adUnitInfo.batchSize == 1) {
                            SdkExecutors.runBackgroundTaskWithDelay(
                                {
                                    // The timer acts only if no ad was returned and it sets the
                                    // flag first. tryNextSsp then gets a fresh flag, because this
                                    // one is already set.
                                    if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                        loader.tryNextSsp(
                                            AtomicBoolean(false),
                                            sspName,
                                            context,
                                            adFormat,
                                            adUnitInfo,
                                            adRequestId,
                                            isTestAd,
                                            bidPrice,
                                            isMainRequest,
                                            isFirstAdRequest,
                                            onAdLoadCompleted,
                                            refreshAd,
                                            sspIndex,
                                            sspCount,
                                            totalSspCount,
                                            crackleInAppBid,
                                            biddingDone,
                                            sspSequence,
                                            retryCount,
                                            placement
                                        )
                                        loadFromSspSequence(
                                            context, adFormat, adUnitInfo, adRequestId, isTestAd, bidPrice, isMainRequest, isFirstAdRequest, onAdLoadCompleted, refreshAd, sspIndex, sspCount, totalSspCount, crackleInAppBid, biddingDone, sspSequence, retryCount, placement
                                        )
                                    }
                                },
                                adUnitInfo.loadTimeout
                            )
                        } else if (sspIndex == 0) {
                            // In batch mode only the SSP at index 0 arms a timer, and when it
                            // fires it skips the rest of the request and goes straight to the
                            // fallback.
                            SdkExecutors.runBackgroundTaskWithDelay(
                                {
                                    if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                        loadNextFallback(
                                            context,
                                            adFormat,
                                            adUnitInfo,
                                            adRequestId,
                                            isTestAd,
                                            bidPrice,
                                            isMainRequest,
                                            isFirstAdRequest,
                                            onAdLoadCompleted,
                                            refreshAd,
                                            sspIndex,
                                            sspCount,
                                            totalSspCount,
                                            crackleInAppBid,
                                            biddingDone,
                                            sspSequence,
                                            retryCount,
                                            placement
                                        )
                                    }
                                },
                                adUnitInfo.loadTimeout
                            )
                        }
                    }
                } catch (t: Throwable) {
                    ErrorLogger.logError(
                        t.stackTraceToString(),
                        "CrackleMediationAdView_static_Function",
                        "4"
                    )
                    // A failure while arming the timer still completes the main request.
                    onAdLoadCompleted()
                }
            }
            // The listener gets everything the timer uses, including the same isAdStatusReturned
            // flag.
            return MediationAdViewListener(
                adRequestId,
                crackleInAppBid,
                sspName,
                isMainRequest,
                onAdLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                requestTime,
                context,
                adFormat,
                isTestAd,
                bidPrice,
                isFirstAdRequest,
                refreshAd,
                sspIndex,
                sspCount,
                totalSspCount,
                biddingDone,
                sspSequence,
                retryCount,
                placement
            )
        }

        /**
         * Last step of a request: it tries an in-house placement once, then, as the flags allow,
         * refreshes, schedules a delayed retry and completes the main request.
         */
        fun loadNextFallback(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isMainRequest: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            biddingDone: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?,
        ) {
            try {
                // A set placement means the in-house attempt was already made for this chain, so
                // the chain does not pass through it again.
                if (placement == null) {
                    // The in-house ad must clear the higher of bidPrice and the default price, and
                    // it loads through the SSP under key "13" at that price.
                    val betterParams = adUnitInfo
                        .getInHouseAd(maxOf(bidPrice, adUnitInfo.defaultPrice))

                    if (betterParams != null) {
                        val betterSsp = AdCacheManager.sspByName["13"]

                        if (betterSsp != null) {
                            loader.loadSsp(
                                betterSsp,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                bidPrice,
                                isMainRequest,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                sspIndex,
                                sspCount,
                                totalSspCount,
                                maxOf(bidPrice, adUnitInfo.defaultPrice),
                                crackleInAppBid,
                                biddingDone,
                                sspSequence,
                                retryCount,
                                betterParams
                            )
                            // Refresh, retry and completion now wait on the results of the
                            // in-house load.
                            return
                        }
                    }
                }
                // refreshAd runs only on the first pass (retryCount 0). Unless AppInfo.cachedValue
                // is empty, it also waits until the view's first request has been completed;
                // requestAd passes an empty lambda here.
                if (retryCount == 0 && (!isFirstAdRequest.get() || AppInfo.cachedValue.isEmpty())) {
                    refreshAd.invoke()
                }
                // A background retry is scheduled only while the ad unit has nothing cached,
                // nothing was returned for this id, and retries remain. Example: maxRetries 2
                // allows retries from retryCount 0 and 1, each delayed by
                // AppInfo.getRetryDelayMs(retryCount + 1).
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) && !AdReturnTracker.isAdReturned(adRequestId) && retryCount < adUnitInfo.maxRetries) {
                    SdkExecutors.runBackgroundTaskWithDelay(
                        {
                            runLoadWithDelay(
                                context,
                                adFormat,
                                adUnitInfo,
                                isTestAd,
                                bidPrice,
                                retryCount
                            )
                        },
                        AppInfo.getRetryDelayMs(retryCount + 1)
                    )
                }
                // The main request completes only on the view's first request, which this
                // getAndSet consumes, or while AppInfo.cachedValue is empty; requestAd then runs
                // again with the same id.
                if (isMainRequest && (isFirstAdRequest.getAndSet(false) || AppInfo.cachedValue.isEmpty())) {
                    onAdLoadCompleted.invoke()
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    t.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "7"
                )
                if (isMainRequest) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Starts a retry as a fresh non-main load with copied formats, a new timestamp id and
         * retryCount raised by one. Its completion and refresh callbacks are the empty defaults.
         */
        fun runLoadWithDelay(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            isTestAd: Boolean,
            bidPrice: Double,
            retryCount: Int,
        ) {
            loader.load(
                context,
                adFormat.toList(),
                adUnitInfo,
                AdCacheManager.timestampString(),
                isTestAd,
                bidPrice,
                retryCount = retryCount + 1
            )
        }
    }

    /**
     * Old-style listener; getView registers it for returned-ad callbacks only when no newer
     * listener is set.
     */
    private var adListener: CrackleAdViewAdListener? = null
    private var newAdListener: CrackleNewAdViewAdListener? = null
    /**
     * Pending refresh from startAutoRefresh, replaced each time one is scheduled.
     */
    private var refreshTask: ScheduledFuture<*>? = null
    /**
     * Ad on screen. Its ad field is read as a list whose first item is the view for getView and
     * whose last item goes to the SSP's destroyBannerAd.
     */
    private var currentAd: CacheAd? = null
    /**
     * Floor sent with requests and used for cache lookups. sendBidPrice and sfp set it, and
     * destroyInternal resets it to 0.0.
     */
    private var bidPrice = 0.0
    /**
     * View last returned by getView; releaseAd detaches and empties it.
     */
    private var adView: ViewGroup? = null

    /**
     * Requested sizes. Index 0 is the primary format used for ad unit lookup, cache lookup and
     * notices.
     */
    internal val adFormats = CopyOnWriteArrayList<AdFormat>()
    private var adUnitId = ""

    private val testAdEnabled = AtomicBoolean(false)
    /**
     * Starts true and is handed to the loader, so either showCachedAd or loadNextFallback may be
     * the one to clear it.
     */
    private val firstAdRequest = AtomicBoolean(true)
    /**
     * Set once by destroyInternal; loadAd and requestAd stop when it is set.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Teardown is queued on the main thread whatever thread calls this.
     */
    fun destroy() {
        SdkExecutors.runOnMainThread {
            destroyInternal(this)
        }
    }

    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    /**
     * Returns the current ad's view for the app to attach, or an empty FrameLayout when there is
     * none or a step fails.
     */
    fun getView(): View {
        var adView: ViewGroup?

        try {
            // Only a ViewGroup as the first element of the ad list counts; anything else gives
            // null.
            adView = (currentAd?.ad as? List<*>)?.firstOrNull() as? ViewGroup
        } catch (t: Throwable) {
            ErrorLogger.logError(
                t.stackTraceToString(),
                "ADD_AD_VIEW_EXCEPTION"
            )
            return FrameLayout(context)
        }

        try {
            if (adView != null) {
                // Remove the view from its current parent
                (adView.parent as? ViewGroup)?.removeView(adView)

                // Attribution is added only when it is enabled both in the SDK config and by the
                // SSP that served the ad.
                if (AdCacheManager.config.adAttributionEnabled) {
                    if (AdCacheManager.sspByName[currentAd?.ssp]
                            ?.isAdAttributionEnabled() == true
                    ) {
                        adView.addAdAttribution(
                            context,
                            currentAd?.ssp.orEmpty()
                        )
                    }
                }
            } else {
                // The log records each step of the view lookup so the empty case can be traced.
                ErrorLogger.logError(
                    "Returned empty view in mediation. " +
                            "ad = ${currentAd?.toString()}, " +
                            "ad?.ad = ${currentAd?.ad?.toString()}, " +
                            "ad?.ssp = ${currentAd?.ssp}, " +
                            "ad?.ad as? List<*> = ${currentAd?.ad as? List<*>}, " +
                            "firstOrNull() = ${(currentAd?.ad as? List<*>)?.firstOrNull()}, " +
                            "firstOrNull() is ViewGroup = ${(currentAd?.ad as? List<*>)?.firstOrNull() is ViewGroup}, " +
                            "isAdDestroyed = ${destroyed}, "
                    ,
                    "GET_VIEW_EXCEPTION"
                )
                adView = FrameLayout(context)
            }

            val listener = newAdListener

            // Each call adds one AdReturnedListener keyed by the ad's request id. The newer
            // listener type wins, and with neither set nothing is added.
            if (listener != null) {
                AdCacheManager.adListeners.add(
                    AdReturnedListener(
                        currentAd?.adRequestId ?: "",
                        null,
                        listener
                    )
                )
            } else {
                adListener?.let {
                    AdCacheManager.adListeners.add(
                        AdReturnedListener(
                            currentAd?.adRequestId ?: "",
                            it,
                            null
                        )
                    )
                }
            }

            // Kept so releaseAd can detach and empty the same view later.
            this@CrackleMediationAdView.adView = adView

            return adView
        } catch (t: Throwable) {
            ErrorLogger.logError(
                t.stackTraceToString(),
                "ADD_AD_VIEW_EXCEPTION"
            )
            return FrameLayout(context)
        }
    }

    /**
     * Starts a load for the configured sizes and ad unit. setAdSizes must come first, or require
     * throws IllegalArgumentException with the banner size message.
     */
    fun loadAd() {
        // Initialization is requested with an empty callback, so the load does not wait on that
        // callback.
        CrackleSdk.initialize(context) {}

        if (AdRefreshGate.isBlockedAndroidVersion()) {
            SdkExecutors.runOnMainThread { notifyNoFillOne(this) }
            return
        }

        // A destroyed view requests nothing and reports nothing, though the version check above
        // still reports no fill.
        if (destroyed.get()) return

        if (FloorPriceStore.containsRate(AdFormat.B().formatName, bidPrice)
        ) {
            SdkExecutors.runOnMainThread { notifyNoFillTwo(this) }
            return
        }

        require(adFormats.isNotEmpty()) {
            context.resources.getString(R.string.banner_ad_size_txt)
        }

        // Registered with AdViewRegistry before the request; startAutoRefresh consults the same
        // registry.
        AdViewRegistry.addActivityAdView(this)

        // The ad unit is looked up with the primary format as it stands before any adaptive size
        // is added below.
        val g: AdUnitInfo = AdCacheManager.findAdUnitByFormat(adFormats[0], adUnitId)

        // -1: no adaptive size, 0: full screen width, otherwise the given width; an adaptive size
        // inserted by an earlier load stays the only one.
        when (if (adFormats[0] is AdFormat.AB) -1 else g.adaptiveWidth) {
            -1 -> {}
            // Example: adaptiveWidth 0 with formats [LB] gives [AB(full screen width in dp,
            // "large_anchored"), LB].
            0 -> {
                try {
                    val position = when (adFormats[0]) {
                        is AdFormat.RB -> {
                            "inline"
                        }

                        is AdFormat.LB -> {
                            "large_anchored"
                        }

                        else -> {
                            "anchored"
                        }
                    }

                    // The adaptive format is put first, so it becomes the primary format used for
                    // lookup and SSP requests.
                    adFormats.add(
                        0,
                        AdFormat.AB(
                            AdCacheManager.getFullScreenWidthDp(context),
                            position
                        )
                    )
                } catch (t: Throwable) {
                }
            }
            else -> {
                try {
                    val position = when (adFormats[0]) {
                        is AdFormat.RB -> {
                            "inline"
                        }

                        is AdFormat.LB -> {
                            "large_anchored"
                        }

                        else -> {
                            "anchored"
                        }
                    }

                    // Example: adaptiveWidth 360 with [RB] gives [AB(360, "inline"), RB]. Failures
                    // in either branch are swallowed, and the load goes on with the list as it is.
                    adFormats.add(0, AdFormat.AB(g.adaptiveWidth, position))
                } catch (t: Throwable) {
                }
            }
        }

        // Each load uses a new timestamp request id.
        requestAd(
            AdCacheManager.timestampString(),
            g
        )

        SdkStore.trackRequest(g.adUnitId)
    }

    /**
     * cancel(false) stops only a pending refresh; one already running is not interrupted.
     */
    fun pauseAutoRefresh() {
        try {
            refreshTask?.cancel(false)
        } catch (t: Throwable) {
            ErrorLogger.logError(
                t.stackTraceToString(),
                "PAUSE_REFRESH_AD_EXCEPTION"
            )
        }
    }

    fun sendBidPrice(bidPrice: Double) {
        // Example: 1.50 becomes 1.51, so requests and cache lookups use a floor just above the
        // given price.
        this.bidPrice = bidPrice + 0.01
    }

    fun sendLossNotice() {
        sendLossNotice(
            bidLossReason = BidLossReason.LostToHigherBid,
            winBidPrice = 0.0
        )
    }

    /**
     * Reports a win for the primary format with the current price and ad; with no formats set,
     * adFormats[0] throws.
     */
    fun sendWinNotice() {
        BidNoticeTracker.sendWinNotice(
            adFormats[0],
            adUnitId,
            bidPrice,
            currentAd
        )
    }

    /**
     * Appends the mapped sizes, so repeated calls add up. The mapped list is first ordered by
     * OrderComparator over the LeB, AB and CB format names.
     */
    fun setAdSizes(vararg adSizes: AdSize) {
        val supportedBounds = listOf(
            AdFormat.LeB.formatName,
            AdFormat.AB(0, "").formatName,
            AdFormat.CB(0, 0).formatName
        )

        adFormats.addAll(
            adSizes.map { sz ->
                when (sz) {
                    // Fixed sizes map one to one; the collapsible and adaptive variants carry
                    // their position or width.
                    AdSize.BANNER -> AdFormat.B()
                    AdSize.LARGE -> AdFormat.LB()
                    AdSize.RECTANGLE -> AdFormat.RB
                    AdSize.LEADERBOARD -> AdFormat.LeB

                    is AdSize.BANNER.CollapsibleBanner ->
                        AdFormat.B(sz.position)

                    is AdSize.LARGE.CollapsibleLargeBanner ->
                        AdFormat.LB(sz.position)

                    is AdSize.InlineAdaptive ->
                        AdFormat.AB(sz.width, "inline")

                    is AdSize.AnchoredAdaptive ->
                        AdFormat.AB(sz.width, "anchored")

                    is AdSize.AnchoredAdaptive.CollapsibleAdaptive ->
                        AdFormat.AB(sz.width, "anchored", sz.position)

                    is AdSize.LargeAnchoredAdaptive ->
                        AdFormat.AB(sz.width, "large_anchored")

                    is AdSize.LargeAnchoredAdaptive.CollapsibleAdaptive ->
                        AdFormat.AB(sz.width, "large_anchored", sz.position)

                    is AdSize.CUSTOM -> when {
                        // Custom sizes that match a fixed format become that format. Example:
                        // 320x100 gives LB, 300x250 gives RB, and an unmatched 468x60 gives
                        // CB(468, 60).
                        sz.width == 320 && sz.height == 50 -> AdFormat.B()
                        sz.width == 320 && (sz.height == 90 || sz.height == 100) ->
                            AdFormat.LB()

                        sz.width == 300 && sz.height == 250 -> AdFormat.RB
                        sz.width == 728 && sz.height == 90 -> AdFormat.LeB
                        else -> AdFormat.CB(sz.width, sz.height)
                    }
                }
            }.sortedWith(OrderComparator(supportedBounds))
        )
    }

    fun setAdUnit(adUnitId: String) {
        this@CrackleMediationAdView.adUnitId = adUnitId
    }

    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        adListener = crackleAdViewAdListener
    }

    /**
     * Stores the price in FloorPriceStore under the B format name and also makes it bidPrice;
     * loadAd checks that store for the current bidPrice before requesting.
     */
    fun sfp(floorPrice: Double) {
        FloorPriceStore.addRate(
            AdFormat.B().formatName,
            floorPrice
        )
        bidPrice = floorPrice
    }

    /**
     * Schedules a single refresh after the ad unit's refreshInterval seconds, and refreshAdTask
     * schedules the next one. Example: 30 gives 30000 ms.
     */
    fun startAutoRefresh() {
        try {
            if (adFormats.isEmpty()) return
            // No refresh is scheduled for a view that AdViewRegistry reports, nor when
            // refreshInterval is 0.
            if (AdViewRegistry.hasActivityAdView(this)) return

            val adUnit = AdCacheManager.findAdUnitByFormat(adFormats[0], adUnitId)

            if (adUnit.refreshInterval == 0) return

            // Any pending refresh is cancelled first, so a new schedule replaces it.
            pauseAutoRefresh()

            val refreshTimeMillis = adUnit.refreshInterval * 1000L

            refreshTask = SdkExecutors.scheduler.schedule({
                refreshAdTask(this)
            }, refreshTimeMillis, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            ErrorLogger.logError(
                t.stackTraceToString(),
                "AD_VIEW_REFRESH_AD_EXCEPTION"
            )
        }
    }

    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(
            bidLossReason = BidLossReason.LostToHigherBid,
            winBidPrice = winBidPrice
        )
    }

    fun setListener(crackleNewAdViewAdListener: CrackleNewAdViewAdListener) {
        this@CrackleMediationAdView.newAdListener = crackleNewAdViewAdListener
    }

    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(
            bidLossReason = bidLossReason,
            winBidPrice = 0.0
        )
    }

    /**
     * A missing or expired current ad is released first, and the notice then carries null. With
     * formats set, the loss is reported for the primary format with winBidPrice, and then the view
     * is destroyed; with no formats, the method stops before the notice and destroy.
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        if (currentAd?.let { it.expiryTime > System.currentTimeMillis() } != true) {
            releaseAd()
            currentAd = null
        }

        if (adFormats.isEmpty()) {
            return
        } else {
            BidNoticeTracker.sendLossNotice(
                adFormats[0],
                adUnitId,
                winBidPrice,
                currentAd
            )
        }

        currentAd = null

        destroy()
    }

    /**
     * Gives up the current ad. A reusable, unexpired ad still in cachedAds moves to expiringAds
     * with its view left intact; every other ad is detached, emptied and destroyed by its SSP.
     */
    private fun releaseAd() {
        try {
            currentAd?.let {
                // A still valid reusable ad goes back to the cache instead of being destroyed
                if (it.adUnitInfo.cacheMode != 0
                    && it.adUnitInfo.cacheMode != 1
                    && it.adRequestId.isNotEmpty()
                    && it.expiryTime > System.currentTimeMillis()
                ) {
                    val ad = AdCacheManager.cachedAds.firstOrNull { _ad -> _ad.adRequestId == it.adRequestId }

                    if (ad != null) {
                        AdCacheManager.cachedAds.remove(ad)
                        AdCacheManager.expiringAds.add(ad)
                        // expiringAds stays ordered by EcpmComparator whenever it holds more than
                        // one ad.
                        if (AdCacheManager.expiringAds.size > 1)
                            AdCacheManager.expiringAds.sortWith(EcpmComparator())

                        currentAd = null
                        adView = null

                        return
                    }
                }

                // Looked up by the ad's SSP name; with no SSP registered the view is still
                // emptied, but destroyBannerAd is not called.
                val ssp = AdCacheManager.sspByName[it.ssp]

                (adView?.parent as? ViewGroup)?.removeView(adView)
                // The last element of the ad list goes to destroyBannerAd, and attribution is
                // removed only in that case, after the children are already gone.
                adView?.removeAllViews()

                (it.ad as? List<*>)?.lastOrNull()?.let { removeObj ->
                    ssp?.destroyBannerAd(removeObj)
                    adView?.let { view -> view.removeAdAttribution() }
                }
                adView = null
            }

            currentAd = null
        } catch (t: Throwable) {
            ErrorLogger.logError(
                t.stackTraceToString(),
                "DESTROY_AD_VIEW_EXCEPTION"
            )
        }
    }

    /**
     * Serves the request from cache or starts a load. The completion callback re-enters this
     * method with the same id, so that pass either shows a cached ad or ends in no fill.
     */
    fun requestAd(
        adRequestId: String,
        adUnitInfo: AdUnitInfo
    ) {
        if (destroyed.get()) {
            return
        }

        if (adFormats.isEmpty()) {
            return
        }

        try {
            var bp = 0.0

            // With no bid price set, a background ad unit prices itself by its recorded ratio
            // reduced by backgroundDiscount: ratio 2.0 and discount 0.25 give 1.5. With no record
            // the price is 0.
            if (AdCacheManager.config.backgroundEnabled && adUnitInfo.isBackground && bidPrice == 0.0) {
                bp = (
                        AdCacheManager.statsConfig.records
                            .firstOrNull { it.adUnitId == adUnitInfo.adUnitId }
                            ?.ratio
                            ?: 0.0
                        ) * (1 - adUnitInfo.backgroundDiscount)
            }

            val maxPrice = maxOf(bidPrice, bp)

            var _currentAd = AdCacheLookup.getBannerAdFromCache(
                adUnitInfo,
                maxPrice,
                AdFormat.B(),
                adFormats[0]
            )

            // When KeyCheck already reports the id, a view with no bid price accepts any cached
            // banner.
            if (bidPrice == 0.0 &&
                _currentAd == null &&
                KeyCheck.isAdRequested(adRequestId)
            ) {
                _currentAd = AdCacheLookup.getBannerAdFromCache(
                    adUnitInfo,
                    0.0,
                    AdFormat.B(),
                    adFormats[0]
                )
            }

            // A cached ad is used only if its eCpm beats bp, so bp 1.5 against a cached 1.2 means
            // a load. checkAndMarkRequested decides the rest: when it returns true no load starts
            // and the view gets no fill unless the id was already returned; when it returns false
            // the main load starts with the re-entering callback.
            if (_currentAd == null || bp >= _currentAd.crackleAd.eCpm) {
                if (KeyCheck.checkAndMarkRequested(adRequestId)) {
                    if (AdReturnTracker.isAdReturned(adRequestId)) return
                    SdkExecutors.runOnMainThread { notifyNoFillThree(this) }
                    return
                } else {
                    loader.load(
                        context,
                        adFormats.toList(),
                        adUnitInfo,
                        adRequestId,
                        testAdEnabled.get(),
                        bidPrice,
                        true,
                        firstAdRequest,
                        { requestAd(
                            adRequestId,
                            adUnitInfo
                        ) }, { },
                    )
                }
            } else {
                // Nothing is shown when AdReturnTracker already reports the id.
                if (AdReturnTracker.isAdReturned(adRequestId)) return

                SdkExecutors.runOnMainThread { showCachedAd(this, _currentAd) }

                // After a cached ad is served, a non-main load with a fresh id refills the cache
                // when the ad unit has nothing cached.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo)) {
                    loader.load(
                        context,
                        adFormats.toList(),
                        adUnitInfo,
                        System.currentTimeMillis().toString(),
                        testAdEnabled.get(),
                        bidPrice
                    )
                }
            }
        } catch (t: Throwable) {
            ErrorLogger.logError(
                t.stackTraceToString(),
                "LOAD_AD_VIEW_EXCEPTION"
            )
        }
    }
}
