/*
 * Loads, caches and shows full-screen ads for one ad unit, and runs the mediation waterfall that
 * decides which SSPs are asked for an ad. An instance holds the cached ad, the current price and
 * two listener types. loadAd and showAd hand these to AdLoaderCoreHelper together with callback
 * objects built from this instance. The companion chain starts at loadAdUnit and passes through
 * AdUnitLoader.checkAdFrequency into loadNextSspGroup, which filters and sorts SSPs and passes
 * each batch to loadSspForAdUnit and then loadSspAd. Failed bids and the timeouts scheduled in
 * createLoadRequest re-enter the chain through loadFallbackWhenAllFailed, loadSspForAdUnitFallback
 * and loadFallbackSsp, which try the next index, the winning bidder, a house ad or a delayed
 * retry.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.core.CacheAdUtils
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoaderCoreHelper
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.AdRefreshGate
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdReturnTracker
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitHelper
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.BidAuction
import tech.jalvalor.core_sdk.core.BidNoticeTracker
import tech.jalvalor.core_sdk.core.CacheAd
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.FloorPriceStore
import tech.jalvalor.core_sdk.core.FreqCapTracker
import tech.jalvalor.core_sdk.core.isActive
import tech.jalvalor.core_sdk.core.withoutSsp
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.KeyCheck
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.SspBidSorter
import tech.jalvalor.core_sdk.core.SspFloorPrice
import tech.jalvalor.core_sdk.core.getSspsByLoad
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * adUnitId may be null; init passes it to AdCacheManager.findAdUnitByFormat unchanged, and
 * releaseInstance sets it back to null.
 */
class CrackleInterstitialAd(internal val context: Context, internal var adUnitId: String?) {

    /**
     * Leaves adUnitId null, so loadAd re-resolves the unit with the id of the unit found in init.
     */
    constructor(context: Context) : this(context = context, adUnitId = null)

    /**
     * Every callback this class fires itself goes to both listener fields, and either one may be
     * null.
     */
    internal var listener: CrackleAdListener? = null
    internal var newListener: CrackleNewAdListener? = null
    /**
     * Before each use it is replaced by the result of CacheAdUtils.destroyIfExpired. It is set to
     * null after a show starts and on release.
     */
    internal var cachedAd: CacheAd? = null
    /**
     * sendBidPrice sets it to the bid plus 0.01, so sendBidPrice(1.50) stores 1.51. sfp sets it to
     * the floor exactly. releaseInstance resets it to 0.0.
     */
    internal var currentBidPrice: Double = 0.0
    /**
     * Has no initializer, so init must assign it. loadAd resolves it again on each call.
     */
    internal var adUnitInfo: AdUnitInfo
    /**
     * Once enableTestAd sets it, it stays true for this instance, because releaseInstance does not
     * reset it.
     */
    internal val testAdEnabled = AtomicBoolean(false)

    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    /**
     * The SDK is initialized with an empty callback before the unit is resolved, and every
     * constructor passes through this block.
     */
    init {
        CrackleSdk.initialize(context) {}
        adUnitInfo = AdCacheManager.findAdUnitByFormat(AdFormat.I, adUnitId)
    }

    /**
     * An expired ad is dropped first, so readiness depends only on a live ad, the resolved unit
     * and the current price.
     */
    fun isReady(): Boolean {
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        return AdLoaderCoreHelper.hasCachedAd(cachedAd, adUnitInfo, currentBidPrice)
    }

    /**
     * Runs three early exits in a fixed order (blocked OS version, live cached ad, price found in
     * FloorPriceStore), each answered on the main thread. Only after these does it start a network
     * load.
     */
    fun loadAd() {
        if (AdRefreshGate.isBlockedAndroidVersion()) {
            SdkExecutors.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
                newListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // If a live ad remains, onAdLoaded fires again without a request. The value reported is
        // the ad's eCpm only when AdCacheManager.config.z is true, otherwise 0.0.
        val cacheAd = CacheAdUtils.destroyIfExpired(cachedAd)
        cachedAd = cacheAd
        if (cacheAd != null) {
            SdkExecutors.runOnMainThread {
                listener?.onAdLoaded(if (AdCacheManager.config.z) cacheAd.crackleAd.eCpm else 0.0)
                newListener?.onAdLoaded(if (AdCacheManager.config.z) cacheAd.crackleAd.eCpm else 0.0)
            }
            return
        }
        // No request is made when FloorPriceStore.containsRate reports the current price for this
        // format's value. Both listeners get noFill instead.
        if (FloorPriceStore.containsRate(AdFormat.I.value, currentBidPrice)) {
            SdkExecutors.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
                newListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // Prefers the constructor id, then the id of the previously resolved unit, so an instance
        // whose adUnitId was cleared still loads the last unit.
        adUnitInfo = AdCacheManager.findAdUnitByFormat(AdFormat.I, adUnitId ?: adUnitInfo.adUnitId)
        // The request id is the epoch time in milliseconds as a string, so two loads in the same
        // millisecond share one id.
        val currentRequestId = System.currentTimeMillis().toString()
        // The three callback objects are each built around this instance and passed with the
        // current price, the unit and both listeners.
        AdLoaderCoreHelper.loadAd(
            currentBidPrice, currentRequestId,
            LoadAndReturnAdReference2(this), SetInterstitialResultLambda(this), AdFailedCallback(this),
            adUnitInfo, listener, newListener
        )
        // Counted for every load that passes the early exits, right after the helper call returns.
        SdkStore.trackRequest(adUnitInfo.adUnitId)
    }

    /**
     * Clears listeners, id, cached ad and price, but keeps adUnitInfo and testAdEnabled. The
     * cached ad is dropped here without calling any destroy method.
     */
    fun releaseInstance() {
        listener = null
        newListener = null
        adUnitId = null
        cachedAd = null
        currentBidPrice = 0.0
    }

    /**
     * The 0.01 is added to the given bid on each call, not to the previous value. Calling it twice
     * with 2.0 still gives 2.01.
     */
    fun sendBidPrice(bidPrice: Double) {
        currentBidPrice = bidPrice + 0.01
    }

    /**
     * Each sendLossNotice overload ends in the two-argument form, which defaults to
     * LostToHigherBid and 0.0 and then releases the instance.
     */
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    /**
     * An empty string is sent when adUnitId is null. Unlike the loss path, cachedAd is passed
     * without an expiry check and the instance is not released.
     */
    fun sendWinNotice() {
        BidNoticeTracker.sendWinNotice(AdFormat.I, adUnitId ?: "", currentBidPrice, cachedAd)
    }

    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    /**
     * Records floorPrice under this format's value in FloorPriceStore and makes it the current
     * price as is, with no 0.01 added. After this call loadAd's FloorPriceStore.containsRate check
     * runs against that same price.
     */
    fun sfp(floorPrice: Double) {
        FloorPriceStore.addRate(AdFormat.I.value, floorPrice)
        currentBidPrice = floorPrice
    }

    /**
     * Drops an expired ad, then gives the helper two lambdas: one that reloads through
     * loadAndCacheAd and one that shows the given cached ad through its SSP.
     */
    fun showAd(activity: Activity) {
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        AdLoaderCoreHelper.showFullScreenAd(
            activity, cachedAd, adUnitInfo, currentBidPrice, listener, newListener,
            { loadAndCacheAd() },
            { ssp, cacheAd ->
                ssp.showInterstitialAd(
                    activity, cacheAd.ad, listener,
                    createLoadRequest(
                        cacheAd.ssp, activity, cacheAd.adUnitInfo,
                        AdCacheManager.timestampString(),
                        listener, currentBidPrice, true, {}, 0, 0, 0,
                        AdResult(), false, cacheAd.ssp, 0,
                        System.currentTimeMillis(), cacheAd.inHouseInfo, false, newListener, testAdEnabled.get()
                    ),
                    InterstitialTrackingAction(this@CrackleInterstitialAd, cacheAd),
                    PaidEventHandler(cacheAd),
                    adUnitInfo.showTimeout
                )
                // Cleared right after the show is handed to the SSP, so a later isReady or loadAd
                // cannot return the same ad.
                cachedAd = null
            }
        )
    }

    /** Loads the next ad into the cache once the current one is shown. */
    private fun loadAndCacheAd() {
        // Goes through the companion chain with a fresh timestamp id and isRewarded false, so none
        // of the completion callbacks in that chain are invoked.
        loadAdUnit(
            context, adUnitInfo,
            adRequestId = AdCacheManager.timestampString(),
            isTestEnabled = testAdEnabled.get(),
            bidPrice = currentBidPrice
        )
    }

    /**
     * Same as the two-argument form with LostToHigherBid. The instance is released afterwards.
     */
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    /**
     * Stored separately from the CrackleAdListener, and both are notified.
     */
    fun setListener(listener: CrackleNewAdListener) {
        this.newListener = listener
    }

    /**
     * Uses a winning price of 0.0 and releases the instance afterwards.
     */
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    /**
     * The expiry check runs before the notice, and release runs after it. Any loss notice
     * therefore leaves the instance with no listeners, id, ad or price, and a later loadAd falls
     * back to adUnitInfo.adUnitId.
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        BidNoticeTracker.sendLossNotice(AdFormat.I, adUnitId ?: "", winBidPrice, cachedAd)
        releaseInstance()
    }

    /**
     * sspName serves as the KeyCheck key, the AdReturnTracker key and later the helper's request
     * id. A repeat call for a key already requested returns silently if AdReturnTracker reports
     * that key returned, and otherwise reports noFill.
     */
    fun loadAdWithSspName(sspName: String) {
        if (KeyCheck.isAdRequested(sspName)) {
            if (AdReturnTracker.isAdReturned(sspName)) {
                return
            }
            SdkExecutors.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
                newListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        // isRewarded true lets createLoadRequest schedule its timeout checks, and every catch
        // block plus loadFallbackSsp then calls onAdLoadCompleted. The helper load below therefore
        // runs even when the waterfall fails.
        loadAdUnit(
            context, adUnitInfo, sspName,
            isTestEnabled = testAdEnabled.get(),
            bidPrice = currentBidPrice,
            isRewarded = true,
            onAdLoadCompleted = {
                AdLoaderCoreHelper.loadAd(
                    currentBidPrice, sspName,
                    LoadAndReturnAdReference2(this), SetInterstitialResultLambda(this), AdFailedCallback(this),
                    adUnitInfo, listener, newListener
                )
            }
        )
    }

    companion object {
        /**
         * Shared by every instance in the process and handed to AdUnitLoader.checkAdFrequency,
         * which decides what it guards.
         */
        private val loadInProgress = AtomicBoolean()

        /**
         * Entry point of the waterfall. checkAdFrequency gets two retry actions carrying the same
         * parameters, so the chain can later continue with the same request id, price and retry
         * count.
         */
        internal fun loadAdUnit(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            isTestEnabled: Boolean = false,
            bidPrice: Double = 0.0,
            isRewarded: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                AdUnitLoader.checkAdFrequency(
                    adUnitInfo, isRewarded, loadInProgress, onAdLoadCompleted,
                    InterstitialAdRetryAction(context, adUnitInfo, isTestEnabled, bidPrice, retryCount),
                    InterstitialAdLoadRetryAction(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, retryCount)
                )
                // Recorded only when checkAdFrequency returns without throwing.
                SdkStore.trackLaunchTime(adUnitInfo.adUnitId)
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleInterstitialAd_static_Function", "1")
                // In rewarded flows the completion callback still runs after an error, so the
                // caller's follow-up step is not left waiting.
                if (isRewarded) onAdLoadCompleted()
            }
        }

        /**
         * Retry entry used by loadFallbackSsp. It makes a new request id and leaves isRewarded
         * false, so a retried chain never calls the original completion callback again.
         */
        internal fun loadAdAfterDelay(context: Context, adUnitInfo: AdUnitInfo, isTestEnabled: Boolean, bidPrice: Double, retry: Int) {
            loadAdUnit(
                context, adUnitInfo,
                adRequestId = AdCacheManager.timestampString(),
                isTestEnabled = isTestEnabled,
                bidPrice = bidPrice,
                retryCount = retry
            )
        }

        /**
         * attempt counts the empty-result retries, and index is the position in the sorted
         * waterfall. crackleInAppBid is the current winning bid, and forceVanilla becomes true
         * once the auction below has run.
         */
        internal fun loadNextSspGroup(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, isTestEnabled: Boolean,
            bidPrice: Double, isRewarded: Boolean, onAdLoadCompleted: () -> Unit,
            attempt: Int, index: Int, crackleInAppBid: AdResult,
            forceVanilla: Boolean, adsError: AdsError, retryCount: Int
        ) {
            try {
                // SSPs allowed for this ad unit that can serve it and are not frequency capped
                val eligibleSsps = AdCacheManager.sspByName.entries
                    .filter { entry ->
                        if (CrackleSettings.isTestAdEnabled != true && !isTestEnabled) {
                            // Outside test mode, only SSPs listed in sspOrder qualify, and the SSP
                            // stored under "13" never does. In test mode any SSP that supports
                            // test ads qualifies, whatever the order.
                            adUnitInfo.sspOrder.contains(entry.key) && entry.key != "13"
                        } else {
                            entry.value.isCrackleTestAdSupported()
                        }
                    }
                    .filter { it.value.isInterstitialSupported || it.value.isBidSupported() }
                    .filter {
                        // Eligibility is checked at the highest of the caller's price, the bid
                        // price and the unit default. With bidPrice 0.5, bid 1.2 and default 0.8,
                        // it is checked at 1.2.
                        AdUnitHelper.isFloorPriceEligible(
                            adUnitInfo, context, it.value,
                            maxOf(bidPrice, maxOf(crackleInAppBid.price, adUnitInfo.defaultPrice))
                        )
                    }
                    .filter { !FreqCapTracker.isFrequencyCapped(it.key, adUnitInfo) }
                    .takeIf { it.isNotEmpty() }

                if (eligibleSsps != null) {
                    // Sequential mode: bid-capable SSPs go through the in-app auction first
                    if (adUnitInfo.batchSize == 1 && !forceVanilla) {
                        val bidSsps = eligibleSsps.filter { it.value.isBidSupported() }.map { it.value }.toMutableList()
                        if (bidSsps.isNotEmpty()) {
                            val auctionSsps = SspBidSorter.sortSsps(bidSsps, adUnitInfo, "", crackleInAppBid, bidPrice)
                            BidAuction.loadBids(
                                context, auctionSsps, listOf(AdFormat.I), adUnitInfo, isRewarded,
                                { error: AdsError ->
                                    loadNextSspGroup(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, attempt, index, crackleInAppBid, true, error, retryCount)
                                },
                                { bid: AdResult ->
                                    loadNextSspGroup(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, attempt, index, bid, true, adsError, retryCount)
                                }
                            )
                            return
                        }
                    }
                    // Sequential mode keeps only non-bidding SSPs, because bidders went through
                    // the auction. Batch mode puts every eligible SSP into the waterfall.
                    val sspList = if (adUnitInfo.batchSize == 1) {
                        eligibleSsps.filter { !it.value.isBidSupported() }.map { it.value }.toMutableList()
                    } else {
                        eligibleSsps.map { it.value }.toMutableList()
                    }
                    val sortedSsps = SspBidSorter.sortSsps(sspList, adUnitInfo, adRequestId, crackleInAppBid, bidPrice)
                    // For batchSize 1, the winner's name comes first, then the sorted waterfall,
                    // then the other bidders. Winner A, waterfall B and C, and bidder D give
                    // "ABCD". Batch mode joins the names in alphabetical order.
                    val sspSequence = if (adUnitInfo.batchSize == 1) {
                        val bidSspList = eligibleSsps
                            .filter { it.value.isBidSupported() && it.value.name != crackleInAppBid.sspName }
                            .map { it.value }
                            .toMutableList()
                        buildString {
                            append(crackleInAppBid.sspName)
                            for (item in sortedSsps) {
                                append(item.ssp.name)
                            }
                            for (ssp in bidSspList) {
                                append(ssp.name)
                            }
                        }
                    } else {
                        sortedSsps.sortedWith(compareBy { it.ssp.name }).joinToString("") { it.ssp.name }
                    }
                    // Number of responses expected before falling back
                    val sequence = sortedSsps.size + (if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0)
                    // Starts batchSize SSPs from index at once, and getOrNull skips positions past
                    // the end. With index 2, batchSize 3 and four sorted SSPs, positions 2 and 3
                    // load. Each request gets its own position as index and the list size as
                    // count.
                    if (index < sortedSsps.size) {
                        for (position in index until index + adUnitInfo.batchSize) {
                            val item = sortedSsps.getOrNull(position)
                            if (item != null) {
                                loadSspForAdUnit(item.ssp, context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, position, sortedSsps.size, sequence, item.floorPrice, crackleInAppBid, forceVanilla, sspSequence, retryCount, null)
                            }
                        }
                        return
                    }
                    // Once index passes the waterfall, an active winning bidder is loaded at its
                    // bid price, but only if it is still among the eligible SSPs.
                    if (crackleInAppBid.isActive) {
                        val bidSsp = eligibleSsps.firstOrNull { it.key == crackleInAppBid.sspName }?.value
                        if (bidSsp != null) {
                            loadSspForAdUnit(bidSsp, context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, sortedSsps.size, sequence, crackleInAppBid.price, crackleInAppBid, forceVanilla, sspSequence, retryCount, null)
                            return
                        }
                    }
                    // Neither a waterfall SSP nor the bidder is left, so control goes straight to
                    // the house-ad and retry fallback with an empty sspSequence.
                    loadFallbackSsp(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, sortedSsps.size, sequence, crackleInAppBid, forceVanilla, "", retryCount, null)
                    return
                }
                // When no SSP is eligible, the method tries once more after 200 ms with attempt 1.
                // A second empty result falls back with count and sequence 0.
                if (attempt < 1) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        loadNextSspGroup(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, attempt + 1, index, crackleInAppBid, forceVanilla, adsError, retryCount)
                    }, 200L)
                } else {
                    loadFallbackSsp(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, 0, 0, crackleInAppBid, forceVanilla, "", retryCount, null)
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "2")
                if (isRewarded) onAdLoadCompleted()
            }
        }

        /**
         * Last step for one SSP: it gathers timeouts, listener, tracking lambdas, parameters and
         * add-on units, then calls the SSP's load.
         */
        internal fun loadSspAd(
            adUnitInfo: AdUnitInfo, ssp: SSP, context: Context, adRequestId: String, bidPrice: Double,
            isRewarded: Boolean, onAdLoadCompleted: () -> Unit, index: Int, count: Int, sequence: Int,
            forceVanilla: Boolean, sspSequence: String, retryCount: Int, inHouseAd: AdPlacement?,
            isTestEnabled: Boolean, adUnitId: String, sspFloor: Double, crackleInAppBid: AdResult,
            sspOrderList: List<String>, trackFreqCap: Boolean
        ) {
            try {
                // The timeout is looked up by the SSP's position in sspOrder. An SSP missing from
                // the order or past the end of sspTimeouts gets 0; with order A, B and timeouts
                // 3000, B gets 0.
                val sspIndex = adUnitInfo.sspOrder.indexOf(ssp.name)
                val timeoutIndex = sspIndex.takeIf { it >= 0 && it < adUnitInfo.sspTimeouts.size }
                val sspTimeout = if (timeoutIndex != null) {
                    adUnitInfo.sspTimeouts[timeoutIndex].toLong()
                } else {
                    0L
                }
                // Built with no CrackleAdListener and with shouldLoadAuctionAd true. For rewarded
                // requests without a house ad, a timeout check is scheduled when loadTimeout is
                // non-zero.
                val loadRequest = createLoadRequest(
                    ssp.name, context, adUnitInfo, adRequestId, null, bidPrice, isRewarded, onAdLoadCompleted,
                    index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount,
                    System.currentTimeMillis(), inHouseAd, true, null, isTestEnabled
                )
                val onAdLoaded = {
                    SdkStore.trackImpression(adUnitInfo.adUnitId, inHouseAd, context, ssp.name)
                }
                val onBidPrice = { price: Double ->
                    SdkStore.trackRevenue(price, adUnitInfo.adUnitId, ssp.name)
                }
                // A house ad passes six of its fields as a list. Otherwise the winning bid's
                // payload is passed.
                val adParams = if (inHouseAd != null) {
                    listOf(
                        inHouseAd.adUnitId, inHouseAd.ssp, inHouseAd.priority,
                        inHouseAd.adFormat, inHouseAd.adUnit, inHouseAd.adState
                    )
                } else {
                    crackleInAppBid.payload
                }
                val addOnAdUnitIds = if (ssp.isAddOnAdUnitIdSupported(AdFormat.I)) {
                    // Scale the floor by the SSP's revenue share relative to the base share
                    val addOnFloor = if (AdUnitHelper.isCooldownActive(adUnitInfo)) {
                        val sspRevShare = adUnitInfo.settings.firstOrNull { it.name == ssp.name }
                        val revShare = sspRevShare?.threshold ?: adUnitInfo.defaultRatio
                        (1.0 - revShare) * sspFloor / (1.0 - adUnitInfo.maxRatio)
                    } else {
                        sspFloor
                    }
                    AdUnitHelper.getAddOnAdUnits(adUnitInfo, context, ssp, addOnFloor)
                } else {
                    emptyMap()
                }
                val timeout = adUnitInfo.loadTimeout
                val expiryTime = adUnitInfo.bidTimeout
                ssp.loadInterstitialAd(
                    context, adUnitId, loadRequest, onAdLoaded, onBidPrice, sspFloor, adParams, addOnAdUnitIds,
                    timeout, expiryTime,
                    AdCacheManager.buildAdRequestBundle(context, ssp, adUnitId, bidPrice, sspSequence, isRewarded, sspOrderList),
                    adUnitInfo.placementType,
                    if (ssp.isBidSupported()) (sspTimeout * 0.75).toLong() else sspTimeout,
                    adUnitInfo.adUnitId, false, isTestEnabled
                )
                // The frequency load is recorded only when the caller asks. loadSspForAdUnit asks
                // after a won per-SSP bid and for non-bidding SSPs.
                if (trackFreqCap) {
                    FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                }
                // Counted only when the SSP call returns without throwing.
                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, isRewarded)
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleInterstitialAd_static_Function", "3F")
                if (isRewarded) onAdLoadCompleted()
            }
        }

        internal fun loadSspForAdUnit(
            ssp: SSP, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, isTestEnabled: Boolean,
            bidPrice: Double, isRewarded: Boolean, onAdLoadCompleted: () -> Unit,
            index: Int, count: Int, sequence: Int, sspFloor: Double, crackleInAppBid: AdResult,
            forceVanilla: Boolean, sspSequence: String, retryCount: Int,
            inHouseAd: AdPlacement?
        ) {
            try {
                // The winning bid's creativeId is used only when this SSP won and batchSize is 1.
                // Otherwise the id is derived from the unit, the SSP and its floor.
                val adUnitId = if (crackleInAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1) {
                    crackleInAppBid.creativeId
                } else {
                    AdUnitHelper.getAdUnitId(adUnitInfo, context, ssp, sspFloor)
                }

                val format = AdFormat.I
                // The pair's second list gates whether the SSP may load. The first list is passed
                // on to loadSspAd as sspOrderList.
                val sspOrder = context.getSspsByLoad(format)

                // A load starts only when the SSP is in the second list and there is either a
                // non-empty id or a house ad.
                if (sspOrder.second.contains(ssp.name) && (adUnitId.isNotEmpty() || inHouseAd != null)) {
                    // In batch mode a bidder first runs a single-SSP auction at sspFloor. A won
                    // bid loads with the bid's creativeId and price and records the frequency cap.
                    // A lost one counts toward loadFallbackWhenAllFailed.
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        createLoadRequest(
                            ssp.name, context, adUnitInfo, adRequestId, null, bidPrice, isRewarded, onAdLoadCompleted,
                            index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount,
                            System.currentTimeMillis(), inHouseAd, true, null, isTestEnabled
                        )
                        BidAuction.loadBids(
                            context, listOf(SspFloorPrice(ssp, sspFloor)), listOf(format), adUnitInfo, isRewarded,
                            { _: AdsError ->
                                loadFallbackWhenAllFailed(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                            },
                            { bid: AdResult ->
                                loadSspAd(adUnitInfo, ssp, context, adRequestId, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, forceVanilla, sspSequence, retryCount, inHouseAd, isTestEnabled, bid.creativeId, bid.price, bid, sspOrder.first, true)
                            }
                        )
                    } else {
                        // A house ad's own id takes precedence. The frequency cap is recorded only
                        // for non-bidding SSPs.
                        val sspAdUnitId = inHouseAd?.adUnitId ?: adUnitId
                        loadSspAd(adUnitInfo, ssp, context, adRequestId, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, forceVanilla, sspSequence, retryCount, inHouseAd, isTestEnabled, sspAdUnitId, sspFloor, crackleInAppBid, sspOrder.first, !ssp.isBidSupported())
                    }
                } else {
                    // For an SSP that cannot load, sequential mode first moves the waterfall on
                    // with a fresh flag and then still counts a failure. Batch mode only counts
                    // the failure.
                    if (adUnitInfo.batchSize == 1) {
                        loadSspForAdUnitFallback(AtomicBoolean(false), ssp.name, context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                    }
                    loadFallbackWhenAllFailed(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleInterstitialAd_static_Function", "3")
                if (isRewarded) onAdLoadCompleted()
            }
        }

        /**
         * Builds the InterstitialListener for one request. The same AtomicBoolean goes to the
         * listener and to any delayed check, and that check acts only if it is the first to set
         * the flag.
         */
        internal fun createLoadRequest(
            sspName: String, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
            listener: CrackleAdListener?, bidPrice: Double, isRewarded: Boolean,
            onAdLoadCompleted: () -> Unit, index: Int, count: Int, sequence: Int,
            crackleInAppBid: AdResult, forceVanilla: Boolean, sspSequence: String, retryCount: Int,
            requestTime: Long, inHouseAd: AdPlacement?,
            shouldLoadAuctionAd: Boolean, newListener: CrackleNewAdListener?,
            isTestEnabled: Boolean
        ): InterstitialListener {
            val isAdStatusReturned = AtomicBoolean(false)
            if (isRewarded) {
                try {
                    // Fall back if no SSP has answered within the ad unit's timeout
                    if (adUnitInfo.loadTimeout != 0L && inHouseAd == null && shouldLoadAuctionAd) {
                        // Sequential requests each get a timer. In batch mode only index 0
                        // schedules one, so each batch has a single group check.
                        if (adUnitInfo.batchSize == 1) {
                            SdkExecutors.runBackgroundTaskWithDelay({
                                loadSspForAdUnitStatusCheck(isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                            }, adUnitInfo.loadTimeout)
                        } else if (index == 0) {
                            SdkExecutors.runBackgroundTaskWithDelay({
                                loadAdStatusCheck(adRequestId, isAdStatusReturned, context, adUnitInfo, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                            }, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (t: Throwable) {
                    ErrorLogger.logError(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "4")
                    // Already inside the rewarded branch, so the completion runs without a further
                    // check.
                    onAdLoadCompleted()
                }
            }
            return InterstitialListener(
                adRequestId, crackleInAppBid, sspName, isRewarded, onAdLoadCompleted, isAdStatusReturned,
                adUnitInfo, requestTime, context, isTestEnabled, bidPrice, index, count, sequence,
                forceVanilla, sspSequence, retryCount, inHouseAd, listener, newListener
            )
        }

        private fun loadAdStatusCheck(
            adRequestId: String, isAdStatusReturned: AtomicBoolean, context: Context,
            adUnitInfo: AdUnitInfo, isTestEnabled: Boolean, bidPrice: Double,
            isRewarded: Boolean, onAdLoadCompleted: () -> Unit, index: Int, count: Int,
            sequence: Int, crackleInAppBid: AdResult, forceVanilla: Boolean, sspSequence: String,
            retryCount: Int, inHouseAd: AdPlacement?
        ) {
            // Falls back only when nothing has been returned for adRequestId. getAndSet makes it
            // act at most once per flag.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                loadFallbackSsp(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
            }
        }

        private fun loadSspForAdUnitStatusCheck(
            isAdStatusReturned: AtomicBoolean, sspName: String, context: Context,
            adUnitInfo: AdUnitInfo, adRequestId: String, isTestEnabled: Boolean,
            bidPrice: Double, isRewarded: Boolean, onAdLoadCompleted: () -> Unit,
            index: Int, count: Int, sequence: Int, crackleInAppBid: AdResult, forceVanilla: Boolean,
            sspSequence: String, retryCount: Int, inHouseAd: AdPlacement?
        ) {
            // Delegates unchanged, so a sequential timeout takes the same path as an SSP that
            // cannot load.
            loadSspForAdUnitFallback(
                isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, isTestEnabled,
                bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence,
                crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd
            )
        }

        internal fun loadFallbackWhenAllFailed(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, isTestEnabled: Boolean,
            bidPrice: Double, isRewarded: Boolean, onAdLoadCompleted: () -> Unit,
            index: Int, count: Int, sequence: Int, crackleInAppBid: AdResult, forceVanilla: Boolean,
            sspSequence: String, retryCount: Int, inHouseAd: AdPlacement?
        ) {
            try {
                // Failures are counted per request id. In batch mode the expected count is capped
                // at batchSize, so with batchSize 3 and sequence 5 the fallback runs on the third
                // failure.
                RequestCounter.increment(adRequestId)
                val expectedResponses = if (adUnitInfo.batchSize == 1) sequence else minOf(sequence, adUnitInfo.batchSize)
                if (RequestCounter.count(adRequestId) == expectedResponses) {
                    // The count is cleared before falling back, so the same id can count again
                    // from zero when a later round reuses it.
                    RequestCounter.clear(adRequestId)
                    loadFallbackSsp(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "6")
                if (isRewarded) onAdLoadCompleted()
            }
        }

        internal fun loadFallbackSsp(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestEnabled: Boolean,
            bidPrice: Double,
            isRewarded: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            sequence: Int,
            crackleInAppBid: AdResult,
            forceVanilla: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: AdPlacement?
        ) {
            try {
                // A house ad is tried only when none is already in play. The recursive call passes
                // the house ad, so its own failure skips this block.
                if (inHouseAd == null) {
                    val houseAd = AdUnitHelper.getInHouseAd(adUnitInfo, maxOf(bidPrice, adUnitInfo.defaultPrice))
                    if (houseAd != null) {
                        // Uses the SSP stored under key "13". If that key is absent, control moves
                        // on to the retry check.
                        val dummySsp = AdCacheManager.sspByName["13"]
                        if (dummySsp != null) {
                            loadSspForAdUnit(dummySsp, context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, maxOf(bidPrice, adUnitInfo.defaultPrice), crackleInAppBid, forceVanilla, sspSequence, retryCount, houseAd)
                            return
                        }
                    }
                }
                // A retry happens only while the unit is uncached, nothing has returned for this
                // id, and retries remain. With maxRetries 2, retries run with counts 1 and 2 and
                // stop there. The delay comes from AppInfo.getRetryDelayMs.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) && !AdReturnTracker.isAdReturned(adRequestId) && retryCount < adUnitInfo.maxRetries) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        loadAdAfterDelay(context, adUnitInfo, isTestEnabled, bidPrice, retryCount + 1)
                    }, AppInfo.getRetryDelayMs(retryCount + 1))
                }
                // The completion callback runs whether or not a retry was scheduled.
                if (isRewarded) onAdLoadCompleted()
            } catch (t: Throwable) {
                ErrorLogger.logError(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "7")
                if (isRewarded) onAdLoadCompleted()
            }
        }

        internal fun loadSspForAdUnitFallback(
            isAdStatusReturned: AtomicBoolean, sspName: String, context: Context, adUnitInfo: AdUnitInfo,
            adRequestId: String, isTestEnabled: Boolean, bidPrice: Double, isRewarded: Boolean,
            onAdLoadCompleted: () -> Unit, index: Int, count: Int, sequence: Int, crackleInAppBid: AdResult,
            forceVanilla: Boolean, sspSequence: String, retryCount: Int, inHouseAd: AdPlacement?
        ) {
            try {
                // Acts at most once per flag and never after an ad for this request has been
                // returned.
                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                    // Rewarded flows jump straight to an active winning bidder that is not this
                    // SSP, at the bid's price.
                    if (isRewarded && crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                        val bidSsp = AdCacheManager.sspByName[crackleInAppBid.sspName]
                        if (bidSsp != null) {
                            loadSspForAdUnit(bidSsp, context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, true, onAdLoadCompleted, index, count, sequence, crackleInAppBid.price, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                        }
                    } else if (index < count - 1) {
                        // Moves to the next position with attempt reset to 0 and the bid passed
                        // through withoutSsp(sspName).
                        loadNextSspGroup(context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, 0, index + 1, crackleInAppBid.withoutSsp(sspName), forceVanilla, AdErrors.internalError, retryCount)
                    } else if (crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                        val bidSsp = AdCacheManager.sspByName[crackleInAppBid.sspName]
                        if (bidSsp != null) {
                            loadSspForAdUnit(bidSsp, context, adUnitInfo, adRequestId, isTestEnabled, bidPrice, isRewarded, onAdLoadCompleted, index, count, sequence, crackleInAppBid.price, crackleInAppBid, forceVanilla, sspSequence, retryCount, inHouseAd)
                        }
                    }
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(t.stackTraceToString(), "CrackleInterstitialAd_static_Function", "5")
                if (isRewarded) onAdLoadCompleted()
            }
        }
    }

}
