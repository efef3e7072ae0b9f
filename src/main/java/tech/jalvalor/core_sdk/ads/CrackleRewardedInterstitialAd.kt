/*
 * Manages one rewarded-interstitial ad per instance: it caches at most one loaded ad, reports
 * results to two optional listeners, sends win and loss notices, and shows the ad through the SSP
 * that loaded it. Instance loads go through AdLoaderCoreHelper. The companion object holds the
 * static load chain: loadWithFallback passes a loader and an error action to
 * AdUnitLoader.checkAdFrequency, while loadSspSequence filters and orders SSPs, runs at most one
 * bid auction, and loads them in batches through loadSsp and loadFromSsp. Results come back
 * through onSspResponse and onFallbackTimeout, which either move to the next index, load the
 * auction winner, or call completeSequence. The chain keeps per-request state in RequestCounter
 * and AdReturnTracker, keyed by adRequestId, and shares the loadInProgress flag.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoaderCoreHelper
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdRefreshGate
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitHelper
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.BidAuction
import tech.jalvalor.core_sdk.core.BidNoticeTracker
import tech.jalvalor.core_sdk.core.CacheAd
import tech.jalvalor.core_sdk.core.CacheAdUtils
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.FloorPriceStore
import tech.jalvalor.core_sdk.core.FreqCapTracker
import tech.jalvalor.core_sdk.core.isActive
import tech.jalvalor.core_sdk.core.withoutSsp
import tech.jalvalor.core_sdk.core.KeyCheck
import tech.jalvalor.core_sdk.core.AdReturnTracker
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.SspBidSorter
import tech.jalvalor.core_sdk.core.SspFloorPrice
import tech.jalvalor.core_sdk.core.getSspsByLoad
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Holds the state for one ad slot: the resolved ad unit, the listeners, the single cached ad and
 * the bid price. Every listener callback from this class is posted to the main thread.
 */
class CrackleRewardedInterstitialAd {
    /**
     * Resolved in the constructor and again on every loadAd, so later calls to isReady and showAd
     * use the most recent lookup.
     */
    internal var adUnitInfo: AdUnitInfo

    /**
     * Passes a null id, which leaves the choice of ad unit to AdCacheManager.findAdUnitByFormat
     * for this format.
     */
    constructor(context: Context) : this(context, null)

    internal val context: Context
    /**
     * Stored separately from adUnitInfo because releaseInstance sets it to null. After that,
     * loadAd falls back to adUnitInfo.adUnitId, and the win and loss notices send an empty id.
     */
    private var adUnitId: String?

    constructor(context: Context, adUnitId: String?) {
        this.context = context
        // The initialize callback is empty, and the ad unit lookup on the next lines runs straight
        // away without waiting for it.
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        adUnitInfo = AdCacheManager.findAdUnitByFormat(
            AdFormat.RI,
            adUnitId
        )
    }

    /**
     * Each load or show reads this once with get() and passes a plain Boolean into the static
     * chain, so enabling test ads during a load only affects later requests.
     */
    internal val testAdEnabled: AtomicBoolean = AtomicBoolean(false)
    internal var adListener: CrackleAdListener? = null
    private var rewardListener: CrackleUserRewardListener? = null
    internal var newAdListener: CrackleNewAdListener? = null
    /**
     * The only loaded ad for this instance. Every read path first passes it through
     * CacheAdUtils.destroyIfExpired and stores the result back, and showAd clears it once the SSP
     * takes it.
     */
    internal var cachedAd: CacheAd? = null
    /**
     * The floor used when loading and in notices. sfp sets it as given, sendBidPrice sets it one
     * cent higher, and releaseInstance resets it to 0.0.
     */
    internal var bidPrice: Double = 0.0

    fun setListener(listener: CrackleAdListener) {
        adListener = listener
    }

    /**
     * Both listener kinds can be set together, and each notify method calls both of them.
     */
    fun setListener(listener: CrackleNewAdListener) {
        newAdListener = listener
    }

    fun setRewardedListener(listener: CrackleUserRewardListener) {
        rewardListener = listener
    }

    /**
     * Records the floor under the format label in FloorPriceStore and keeps it as bidPrice. loadAd
     * later asks FloorPriceStore.containsRate about the current bidPrice and reports no fill when
     * that call returns true.
     */
    fun sfp(floorPrice: Double) {
        FloorPriceStore.addRate(AdFormat.RI.label, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * The checks run in a fixed order. A blocked Android version reports no fill. A cached ad that
     * has not expired reports loaded without a new request. A rate already in FloorPriceStore
     * reports no fill. Only after all three does the method re-resolve the ad unit and dispatch a
     * request.
     */
    fun loadAd() {
        if (AdRefreshGate.isBlockedAndroidVersion()) {
            SdkExecutors.runOnMainThread { notifyNoFill(this) }
            return
        }
        // Writing the pruned value back ensures an expired ad is dropped here and not reported as
        // loaded.
        val cacheAd = CacheAdUtils.destroyIfExpired(cachedAd)
        cachedAd = cacheAd
        if (cacheAd != null) {
            SdkExecutors.runOnMainThread { notifyAdLoaded(this, cacheAd) }
            return
        }
        if (FloorPriceStore.containsRate(AdFormat.RI.label, bidPrice)) {
            SdkExecutors.runOnMainThread { notifyNoFillRetry(this) }
            return
        }
        // Uses the instance id if one is set, otherwise the current unit's own id. After
        // releaseInstance has cleared adUnitId, the same unit is looked up again.
        adUnitInfo = AdCacheManager.findAdUnitByFormat(
            AdFormat.RI,
            adUnitId ?: adUnitInfo.adUnitId
        )

        // The id is the current time in milliseconds as a string. It is passed to
        // AdLoaderCoreHelper and is the key the static chain's trackers use.
        val adRequestId = System.currentTimeMillis().toString()

        // Else dispatch a request
        AdLoaderCoreHelper.loadAd(
            bidPrice,
            adRequestId,
            RewardedLoadFunction(this),
            RewardedResultSetter(this),
            RewardedInterstitialResultCallback(this),
            adUnitInfo,
            adListener,
            newAdListener
        )
        // Runs after the dispatch call returns and uses the re-resolved unit id.
        SdkStore.trackRequest(adUnitInfo.adUnitId)
    }

    /**
     * Loads for a request id supplied by the caller. If KeyCheck reports the id as already
     * requested, the method either returns quietly or reports no fill. Otherwise it runs the
     * static chain with adShouldBeStored set to true. When that chain finishes, it calls
     * AdLoaderCoreHelper.loadAd with the same id.
     */
    fun loadAdForRequest(adRequestId: String) {
        if (KeyCheck.isAdRequested(adRequestId)) {
            // checkAndMarkAdReturned both checks and marks the id. When it returns true the method
            // ends with no callback; when it returns false both listeners get no fill once.
            if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) {
                return
            }
            SdkExecutors.runOnMainThread { notifyNoFillOnBid(this) }
            return
        }
        loadWithFallback(
            context,
            adUnitInfo,
            adRequestId,
            testAdEnabled.get(),
            bidPrice,
            true,
            {
                // This lambda is the onAdLoadCompleted callback. The static chain calls it when a
                // sequence ends or fails, but only when adShouldBeStored is true, which this call
                // sets.
                AdLoaderCoreHelper.loadAd(
                    bidPrice,
                    adRequestId,
                    RewardedLoadFunction(this),
                    RewardedResultSetter(this),
                    RewardedInterstitialResultCallback(this),
                    adUnitInfo,
                    adListener,
                    newAdListener
                )
            }
        )
    }

    /**
     * Given to showFullScreenAd as a reload hook. It uses a fresh timestamp id and the default
     * adShouldBeStored of false, so no completion callback runs and buildRequest schedules no
     * timeout timers.
     */
    private fun loadAndCacheAd() {
        loadWithFallback(
            context,
            adUnitInfo,
            AdCacheManager.timestampString(),
            testAdEnabled.get(),
            bidPrice
        )
    }

    /**
     * Sends AdErrors.noFill to both listeners. The two methods that follow do the same; each
     * covers a different early exit in loadAd or loadAdForRequest.
     */
    private fun notifyNoFill(ad: CrackleRewardedInterstitialAd) {
        ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
    }

    private fun notifyNoFillRetry(ad: CrackleRewardedInterstitialAd) {
        ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
    }

    private fun notifyNoFillOnBid(ad: CrackleRewardedInterstitialAd) {
        ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
    }

    /**
     * Reports the cached ad's eCpm only when AdCacheManager.config.z is true, and 0.0 otherwise.
     * For example, a cached eCpm of 2.5 is reported as 2.5 or as 0.0.
     */
    private fun notifyAdLoaded(ad: CrackleRewardedInterstitialAd, it: CacheAd) {
        ad.adListener?.onAdLoaded(if (AdCacheManager.config.z) it.crackleAd.eCpm else 0.0)
        ad.newAdListener?.onAdLoaded(if (AdCacheManager.config.z) it.crackleAd.eCpm else 0.0)
    }

    /**
     * Stores the given price plus 0.01; for example, 1.20 becomes 1.21. The next load uses this as
     * its floor, and the next win notice sends it.
     */
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Sends the current cachedAd without first pruning it for expiry, unlike the loss notice, and
     * sends an empty id when adUnitId is null.
     */
    fun sendWinNotice() {
        BidNoticeTracker.sendWinNotice(
            AdFormat.RI,
            adUnitId ?: "",
            bidPrice,
            cachedAd
        )
    }

    /**
     * Keeps context, adUnitInfo and testAdEnabled, so the instance can still load afterwards, but
     * listeners must be set again to receive callbacks.
     */
    fun releaseInstance() {
        adListener = null
        rewardListener = null
        newAdListener = null
        adUnitId = null
        cachedAd = null
        bidPrice = 0.0
    }

    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    /**
     * Has a side effect: an expired cached ad is destroyed and cleared before
     * AdLoaderCoreHelper.hasCachedAd decides readiness.
     */
    fun isReady(): Boolean {
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        return AdLoaderCoreHelper.hasCachedAd(
            cachedAd,
            adUnitInfo,
            bidPrice
        )
    }

    /**
     * The shorter overloads fill in BidLossReason.LostToHigherBid and a winning price of 0.0
     * wherever those are missing.
     */
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(
            bidLossReason,
            0.0
        )
    }

    /**
     * Sends the winner's price, not this instance's bidPrice, and bidLossReason is not passed on
     * to BidNoticeTracker. releaseInstance then clears listeners, id, cached ad and price, so
     * reusing the instance needs new listeners.
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        BidNoticeTracker.sendLossNotice(
            AdFormat.RI,
            adUnitId ?: "",
            winBidPrice,
            cachedAd
        )
        releaseInstance()
    }

    /**
     * Prunes the cached ad, then leaves the show decision to AdLoaderCoreHelper.showFullScreenAd.
     * When that helper calls the trailing lambda, it builds a show-time listener and hands the ad
     * to the SSP. The listener gets adShouldBeStored true but scheduleFallback false, and the
     * in-house info as its placement, so buildRequest schedules no timers. Zero counts and an
     * empty AdResult are passed because no waterfall is running at show time.
     */
    fun showAd(activity: Activity) {
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        AdLoaderCoreHelper.showFullScreenAd(
            activity,
            cachedAd,
            adUnitInfo,
            bidPrice,
            adListener,
            newAdListener,
            this::loadAndCacheAd
        ) { ssp: SSP, cacheAd: CacheAd ->
            val listener = buildRequest(
                cacheAd.ssp,
                activity,
                cacheAd.adUnitInfo,
                AdCacheManager.timestampString(),
                adListener,
                bidPrice,
                true,
                {},
                0,
                0,
                0,
                AdResult(),
                false,
                cacheAd.ssp,
                0,
                System.currentTimeMillis(),
                cacheAd.inHouseInfo,
                false,
                newAdListener,
                testAdEnabled.get()
            )
            // The reward listener is wrapped in UserRewardForwarder at show time, so a listener
            // set after this call is not used for this show.
            ssp.showRewardedInterstitialAd(
                activity,
                cacheAd.ad,
                adListener,
                listener,
                UserRewardForwarder(rewardListener),
                RewardedImpressionTracker(this, cacheAd),
                PaidEventHandler(cacheAd),
                adUnitInfo.showTimeout
            )
            // Cleared only inside the lambda, after the SSP has taken the ad, so isReady is false
            // afterwards and a later show or notice cannot reuse it.
            cachedAd = null
        }
    }

    companion object {
        /**
         * Lives in the companion object, so one flag is shared by all instances. It is passed to
         * AdUnitLoader.checkAdFrequency on each loadWithFallback.
         */
        private val loadInProgress = AtomicBoolean(false)

        /**
         * Entry point of the static chain. The defaults mean a plain call gets a fresh timestamp
         * id, no test ads, a floor of 0.0, no storing, an empty completion callback and retry
         * count 0. Any Throwable is logged with code "1". When storing, the completion callback
         * still runs so a caller waiting on it is released.
         */
        fun loadWithFallback(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            testAdEnabled: Boolean = false,
            bidPrice: Double = 0.0,
            adShouldBeStored: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                AdUnitLoader.checkAdFrequency(
                    adUnitInfo,
                    adShouldBeStored,
                    loadInProgress,
                    onAdLoadCompleted,
                    RewardedInterstitialLoader(context, adUnitInfo, testAdEnabled, bidPrice, retryCount),
                    InternalErrorLoadAction(
                        context,
                        adUnitInfo,
                        adRequestId,
                        testAdEnabled,
                        bidPrice,
                        adShouldBeStored,
                        onAdLoadCompleted,
                        retryCount
                    )
                )
                // Runs once checkAdFrequency returns, not when the load finishes.
                SdkStore.trackRequest(adUnitInfo.adUnitId)
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "1")
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Runs when an SSP in a one-at-a-time waterfall times out, either from the buildRequest
         * timer or directly from loadSsp when an SSP cannot be loaded. It does nothing once the
         * request has returned or the flag is already set. Otherwise it takes one of three paths.
         * If storing and another SSP won the auction, it loads that winner. If more waterfall
         * entries remain, it continues at index plus one. If this was the last entry and another
         * SSP won, it loads the winner. For example, with sspCount 3 and no active bid, index 1
         * continues at 2, and index 2 does nothing.
         */
        fun onFallbackTimeout(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAdEnabled: Boolean,
            bidPrice: Double,
            adShouldBeStored: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspCount: Int,
            totalSsps: Int,
            inAppBid: AdResult,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                // getAndSet(true) lets only one caller through per flag. buildRequest hands the
                // same flag to its RewardedInterstitialAdListener, while loadSsp passes a new
                // flag, so there only AdReturnTracker gates the call.
                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                    // Here the winner is loaded with adShouldBeStored fixed to true.
                    if (adShouldBeStored && inAppBid.isActive && inAppBid.sspName != sspName) {
                        val ssp = AdCacheManager.sspByName[inAppBid.sspName]
                        if (ssp != null) {
                            loadSsp(
                                ssp, context, adUnitInfo, adRequestId, testAdEnabled, bidPrice, true,
                                onAdLoadCompleted, index, sspCount, totalSsps, inAppBid.price, inAppBid,
                                bidRequested, sspSequence, retryCount, placement
                            )
                        }
                    } else if (index < sspCount - 1) {
                        // Restarts loadSspSequence with attempt 0 at the next index. It uses a
                        // copy of the bid made by withoutSsp for the SSP that timed out, and
                        // internalError as the error.
                        loadSspSequence(
                            context, adUnitInfo, adRequestId, testAdEnabled, bidPrice, adShouldBeStored,
                            onAdLoadCompleted, 0, index + 1, inAppBid.withoutSsp(sspName),
                            bidRequested, AdErrors.internalError, retryCount
                        )
                    } else if (inAppBid.isActive && inAppBid.sspName != sspName) {
                        val ssp = AdCacheManager.sspByName[inAppBid.sspName]
                        if (ssp != null) {
                            loadSsp(
                                ssp, context, adUnitInfo, adRequestId, testAdEnabled, bidPrice, adShouldBeStored,
                                onAdLoadCompleted, index, sspCount, totalSsps, inAppBid.price, inAppBid,
                                bidRequested, sspSequence, retryCount, placement
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "5")
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            }
        }

        // Completes the sequence once every expected SSP has responded
        fun onSspResponse(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAdEnabled: Boolean,
            bidPrice: Double,
            adShouldBeStored: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspCount: Int,
            totalSsps: Int,
            inAppBid: AdResult,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                RequestCounter.increment(adRequestId)
                val expectedResponses =
                    if (adUnitInfo.batchSize == 1) totalSsps else min(totalSsps, adUnitInfo.batchSize)
                if (RequestCounter.count(adRequestId) == expectedResponses) {
                    RequestCounter.clear(adRequestId)
                    completeSequence(
                        context, adUnitInfo, adRequestId, testAdEnabled, bidPrice, adShouldBeStored,
                        onAdLoadCompleted, index, sspCount, totalSsps, inAppBid, bidRequested, sspSequence,
                        retryCount, placement
                    )
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "6")
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Builds and runs one step of the waterfall. It filters the SSPs, may first run a bid
         * auction, then loads a batch starting at startIndex. When the list is exhausted it loads
         * the auction winner, or completes the sequence. An empty filter result is retried once
         * after 200 ms.
         */
        fun loadSspSequence(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAdEnabled: Boolean,
            bidPrice: Double,
            adShouldBeStored: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            startIndex: Int,
            inAppBid: AdResult,
            bidRequested: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            try {
                // The filters run in order: the SSP set for the test mode, then format or bid
                // support, then floor eligibility, then frequency caps.
                var filter: List<Map.Entry<String, SSP>> = AdCacheManager.sspByName.entries.filter {
                    // Compares with "!= true" so that a null result from isTestAdEnabled counts as
                    // not enabled. Test mode, set globally or on the instance, replaces the
                    // sspOrder filter with isCrackleTestAdSupported.
                    if (CrackleSettings.isTestAdEnabled() != true && !testAdEnabled) {
                        // SSP "13" is left out of the normal waterfall; completeSequence loads it
                        // only for a matching placement.
                        adUnitInfo.sspOrder.contains(it.key) && it.key != "13"
                    } else {
                        it.value.isCrackleTestAdSupported()
                    }
                }
                filter = filter.filter { (_, ssp) ->
                    ssp.isRewardedInterstitialSupported() || ssp.isBidSupported()
                }
                // Eligibility uses the highest of the floor, the auction bid and the unit default.
                // For example, a bidPrice of 0.5, a bid of 1.2 and a default of 0.8 check against
                // 1.2.
                filter = filter.filter { (_, ssp) ->
                    AdUnitHelper.isFloorPriceEligible(
                        adUnitInfo,
                        context,
                        ssp, max(bidPrice, max(inAppBid.price, adUnitInfo.defaultPrice))
                    )
                }
                filter = filter.filter { (key, _) ->
                    !FreqCapTracker.isFrequencyCapped(
                        key,
                        adUnitInfo
                    )
                }
                if (filter.isNotEmpty()) {
                    // With batchSize 1 and no auction yet, the bid-capable SSPs bid first. Both
                    // callbacks call this method again with bidRequested true, so the auction runs
                    // at most once per sequence. On success the winning bid replaces inAppBid; on
                    // error the old inAppBid is kept and the error is passed along. The return
                    // stops the waterfall from starting alongside the auction.
                    if (
                        adUnitInfo.batchSize == 1 &&
                        !bidRequested
                    ) {
                        val bidSsps = (filter.filter { (_, ssp) ->
                            ssp.isBidSupported()
                        }.map { it.value }).toMutableList()
                        if (bidSsps.isNotEmpty()) {
                            // This sort gets an empty request id, unlike the waterfall sort below,
                            // which gets adRequestId.
                            val bidSspsSorted =
                                SspBidSorter.sortSsps(
                                    bidSsps,
                                    adUnitInfo, "", inAppBid, bidPrice
                                )
                            BidAuction.loadBids(
                                context,
                                bidSspsSorted,
                                listOf(AdFormat.RI),
                                adUnitInfo, adShouldBeStored,
                                { error: AdsError ->
                                    loadSspSequence(
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        testAdEnabled,
                                        bidPrice,
                                        adShouldBeStored,
                                        onAdLoadCompleted,
                                        attempt,
                                        startIndex,
                                        inAppBid,
                                        true,
                                        error,
                                        retryCount
                                    )
                                }
                            ) { bid: AdResult ->
                                loadSspSequence(
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    testAdEnabled,
                                    bidPrice,
                                    adShouldBeStored,
                                    onAdLoadCompleted,
                                    attempt,
                                    startIndex,
                                    bid,
                                    true,
                                    adsError,
                                    retryCount
                                )
                            }
                            return
                        }
                    }
                    // With batchSize 1 only non-bidding SSPs go into the waterfall, because
                    // bidders were handled through the auction winner. Larger batches take every
                    // filtered SSP, and loadSsp runs a separate auction for each bidder.
                    val sspsToLoad: MutableList<SSP> =
                        if (adUnitInfo.batchSize == 1) {
                            (filter.filter { (_, ssp) ->
                                !ssp.isBidSupported()
                            }.map { it.value }).toMutableList()
                        } else {
                            (filter.map { it.value }).toMutableList()
                        }
                    val sortedSsps = SspBidSorter.sortSsps(
                        sspsToLoad,
                        adUnitInfo, adRequestId, inAppBid, bidPrice
                    )
                    // With batchSize 1 the string lists the auction winner, then the sorted
                    // waterfall, then the other bidders, with no separator; a winner A, waterfall
                    // B and C, and bidder D give "ABCD". Larger batches join the waterfall names
                    // in alphabetical order.
                    val sspSequence = if (adUnitInfo.batchSize == 1) {
                        val bidSsps = (filter.filter {
                            it.value.isBidSupported() && it.value.name != inAppBid.sspName
                        }.map { it.value }).toMutableList()
                        buildString {
                            append(inAppBid.sspName)
                            for (sspFloorPrice in sortedSsps) {
                                append(sspFloorPrice.ssp.name)
                            }
                            for (ssp in bidSsps) {
                                append(ssp.name)
                            }
                        }
                    } else {
                        sortedSsps.sortedBy { it.ssp.name }.joinToString("") { it.ssp.name }
                    }
                    // Adds one for the auction winner when it has a name; for example, three
                    // sorted SSPs plus a winner give 4.
                    val totalSsps = sortedSsps.size + if (inAppBid.sspName.isNotEmpty()) 1 else 0
                    if (startIndex < sortedSsps.size) {
                        // Loads up to batchSize entries from startIndex, and getOrNull skips
                        // indexes past the end. With 5 entries, batchSize 2 and startIndex 4, only
                        // index 4 loads. Each SSP gets its own index i for later steps.
                        val endIndex = startIndex + adUnitInfo.batchSize
                        for (i in startIndex until endIndex) {
                            val sspFloorPrice: SspFloorPrice? = sortedSsps.getOrNull(i)
                            if (sspFloorPrice != null) {
                                loadSsp(
                                    sspFloorPrice.ssp,
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    testAdEnabled,
                                    bidPrice,
                                    adShouldBeStored,
                                    onAdLoadCompleted,
                                    i,
                                    sortedSsps.size,
                                    totalSsps,
                                    sspFloorPrice.floorPrice,
                                    inAppBid,
                                    bidRequested,
                                    sspSequence,
                                    retryCount,
                                    null
                                )
                            }
                        }
                        return
                    }
                    // Once the waterfall is used up, the winner is loaded at its bid price, but
                    // only if it passed the filters. A capped or ineligible winner falls through
                    // to completeSequence.
                    if (inAppBid.isActive) {
                        val bidSsp = filter.firstOrNull { it.key == inAppBid.sspName }?.value
                        if (bidSsp != null) {
                            loadSsp(
                                bidSsp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                testAdEnabled,
                                bidPrice,
                                adShouldBeStored,
                                onAdLoadCompleted,
                                startIndex,
                                sortedSsps.size,
                                totalSsps,
                                inAppBid.price,
                                inAppBid,
                                bidRequested,
                                sspSequence,
                                retryCount,
                                null
                            )
                            return
                        }
                    }
                    // Nothing is left to load, so the sequence completes with an empty SSP string.
                    completeSequence(
                        context,
                        adUnitInfo,
                        adRequestId,
                        testAdEnabled,
                        bidPrice,
                        adShouldBeStored,
                        onAdLoadCompleted,
                        startIndex,
                        sortedSsps.size,
                        totalSsps,
                        inAppBid,
                        bidRequested,
                        "",
                        retryCount,
                        null
                    )
                    return
                }
                // attempt starts at 0, so an empty filter is retried exactly once after 200 ms. If
                // it is still empty, the sequence completes with zero counts.
                if (attempt < 1) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        loadSspSequence(
                            context,
                            adUnitInfo,
                            adRequestId,
                            testAdEnabled,
                            bidPrice,
                            adShouldBeStored,
                            onAdLoadCompleted,
                            attempt + 1,
                            startIndex,
                            inAppBid,
                            bidRequested,
                            adsError,
                            retryCount
                        )
                    }, 200L)
                } else {
                    completeSequence(
                        context,
                        adUnitInfo,
                        adRequestId,
                        testAdEnabled,
                        bidPrice,
                        adShouldBeStored,
                        onAdLoadCompleted,
                        startIndex,
                        0,
                        0,
                        inAppBid,
                        bidRequested,
                        "",
                        retryCount,
                        null
                    )
                }
            } catch (e: Throwable) {
                // The error path logs the failure with code "2" and, when storing, releases the
                // waiting caller.
                ErrorLogger.logError(e.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "2")
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Sends one load to one SSP, with its timeout, request listener, tracking lambdas, bid
         * parameters, add-on ad units and request bundle. It then records frequency and load
         * tracking. Any error is logged with code "3F" and, when storing, releases the waiting
         * caller.
         */
        fun loadFromSsp(
            adUnitInfo: AdUnitInfo,
            ssp: SSP,
            context: Context,
            adRequestId: String,
            bidPrice: Double,
            adShouldBeStored: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspCount: Int,
            totalSsps: Int,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?,
            testAdEnabled: Boolean,
            sspAdUnitId: String,
            cpm: Double,
            inAppBid: AdResult,
            sspNames: List<String>,
            recordLoad: Boolean
        ) {
            try {
                // Finds the SSP's position in sspOrder and uses it to index sspTimeouts, with 0
                // when the position is missing or out of range. For example, sspOrder [A, B] and
                // timeouts [3000, 5000] give B a timeout of 5000 ms.
                val timeout = adUnitInfo.sspOrder.indexOf(ssp.name).let {
                    if (it >= 0 && it < adUnitInfo.sspTimeouts.size) adUnitInfo.sspTimeouts[it].toLong() else 0L
                }
                // The listener is built with scheduleFallback true and no publisher listeners, so
                // timeout timers are scheduled here whenever the load is stored.
                val req = buildRequest(
                    ssp.name, context, adUnitInfo, adRequestId, null,
                    bidPrice, adShouldBeStored, onAdLoadCompleted, index, sspCount, totalSsps,
                    inAppBid, bidRequested, sspSequence, retryCount,
                    System.currentTimeMillis(), placement, true, null, testAdEnabled
                )
                val impression = { SdkStore.trackImpression(adUnitInfo.adUnitId, placement, context, ssp.name) }
                val revenue = { r: Double -> SdkStore.trackRevenue(r, adUnitInfo.adUnitId, ssp.name) }
                // For a placement, the bid parameters are its six fields in this fixed order;
                // otherwise they are the auction result's payload.
                val bidParams = if (placement != null) {
                    listOf(
                        placement.adUnitId,
                        placement.ssp,
                        placement.priority,
                        placement.adFormat,
                        placement.adUnit,
                        placement.adState
                    )
                } else inAppBid.payload
                val addOnAdUnitsList =
                    if (ssp.isAddOnAdUnitIdSupported(AdFormat.RI)) {
                        // While the cooldown is active, the price is scaled by the SSP's own
                        // threshold, or by defaultRatio when it has none. For example, a cpm of
                        // 2.0, a share of 0.2 and a maxRatio of 0.5 give 0.8 × 2.0 / 0.5 = 3.2.
                        val addOnBidPrice =
                            if (AdUnitHelper.isCooldownActive(adUnitInfo)) {
                                val share = adUnitInfo.settings.firstOrNull { it.name == ssp.name }?.threshold
                                    ?: adUnitInfo.defaultRatio
                                ((1.0 - share) * cpm) / (1.0 - adUnitInfo.maxRatio)
                            } else {
                                cpm
                            }
                        AdUnitHelper.getAddOnAdUnits(adUnitInfo, context, ssp, addOnBidPrice)
                    } else {
                        mapOf()
                    }
                ssp.loadRewardedInterstitialAd(
                    context, sspAdUnitId, req, impression, revenue, cpm, bidParams,
                    addOnAdUnitsList, adUnitInfo.loadTimeout, adUnitInfo.bidTimeout,
                    AdCacheManager.buildAdRequestBundle(
                        context, ssp, sspAdUnitId, bidPrice, sspSequence, adShouldBeStored, sspNames
                    ),
                    adUnitInfo.placementType,
                    // Bidding SSPs get three quarters of the configured timeout
                    if (ssp.isBidSupported()) (timeout * 0.75).toLong() else timeout,
                    adUnitInfo.adUnitId,
                    false, testAdEnabled
                )
                // loadSsp sets this to true after a won auction, and otherwise sets it only for
                // non-bidding SSPs.
                if (recordLoad) {
                    FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                }
                // Runs right after loadRewardedInterstitialAd returns, before any ad result
                // arrives.
                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, adShouldBeStored)
            } catch (error: Throwable) {
                ErrorLogger.logError(
                    error.stackTraceToString(),
                    "CrackleRewardedInterstitialAd_static_Function",
                    "3F"
                )
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Chooses the SSP's ad unit id and checks that the SSP can load it. A bidding SSP in a
         * batch larger than one first runs its own auction; any other SSP is loaded directly. An
         * SSP that cannot load is counted as a response, and with batchSize 1 the waterfall also
         * moves on through onFallbackTimeout.
         */
        fun loadSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAdEnabled: Boolean,
            bidPrice: Double,
            adShouldBeStored: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspCount: Int,
            totalSsps: Int,
            cpm: Double,
            inAppBid: AdResult,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                // With batchSize 1, the auction winner's own creative id is used; every other case
                // looks up an id by cpm.
                val sspAdUnitId = if (inAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1) {
                    inAppBid.creativeId
                } else {
                    AdUnitHelper.getAdUnitId(adUnitInfo, context, ssp, cpm)
                }
                val sspLists = context.getSspsByLoad(AdFormat.RI)
                // The load goes ahead only if the SSP is in the second list from getSspsByLoad and
                // has either a non-empty id or a placement. The first list is sent on as sspNames.
                if (sspLists.second.contains(ssp.name) && (sspAdUnitId.isNotEmpty() || placement != null)) {
                    // This buildRequest call runs before the auction. When storing, it starts the
                    // timeout timers. A failed auction counts as a response through onSspResponse.
                    // A won auction loads with the bid's creative id and price and records the
                    // load for frequency.
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        buildRequest(
                            ssp.name, context, adUnitInfo, adRequestId, null, bidPrice, adShouldBeStored,
                            onAdLoadCompleted, index, sspCount, totalSsps, inAppBid, bidRequested, sspSequence,
                            retryCount, System.currentTimeMillis(), placement, true, null, testAdEnabled
                        )
                        BidAuction.loadBids(
                            context,
                            listOf(SspFloorPrice(ssp, cpm)),
                            listOf(AdFormat.RI),
                            adUnitInfo, adShouldBeStored,
                            { _: AdsError ->
                                onSspResponse(
                                    context, adUnitInfo, adRequestId, testAdEnabled, bidPrice, adShouldBeStored,
                                    onAdLoadCompleted, index, sspCount, totalSsps, inAppBid, bidRequested,
                                    sspSequence, retryCount, placement
                                )
                            }
                        ) { bid: AdResult ->
                            loadFromSsp(
                                adUnitInfo, ssp, context, adRequestId, bidPrice, adShouldBeStored,
                                onAdLoadCompleted, index, sspCount, totalSsps, bidRequested, sspSequence,
                                retryCount, placement, testAdEnabled, bid.creativeId, bid.price, bid,
                                sspLists.first, true
                            )
                        }
                    } else {
                        // A placement's own ad unit id takes priority over the looked-up one.
                        val adUnitToLoad = placement?.adUnitId ?: sspAdUnitId
                        loadFromSsp(
                            adUnitInfo, ssp, context, adRequestId, bidPrice, adShouldBeStored, onAdLoadCompleted,
                            index, sspCount, totalSsps, bidRequested, sspSequence, retryCount, placement,
                            testAdEnabled, adUnitToLoad, cpm, inAppBid, sspLists.first, !ssp.isBidSupported()
                        )
                    }
                } else {
                    // Skipping an SSP in a one-at-a-time waterfall would otherwise stall it, so
                    // onFallbackTimeout is called to move on. The response is counted in every
                    // case.
                    if (adUnitInfo.batchSize == 1) {
                        onFallbackTimeout(
                            AtomicBoolean(false), ssp.name, context, adUnitInfo, adRequestId, testAdEnabled,
                            bidPrice, adShouldBeStored, onAdLoadCompleted, index, sspCount, totalSsps, inAppBid,
                            bidRequested, sspSequence, retryCount, placement
                        )
                    }
                    onSspResponse(
                        context, adUnitInfo, adRequestId, testAdEnabled, bidPrice, adShouldBeStored,
                        onAdLoadCompleted, index, sspCount, totalSsps, inAppBid, bidRequested, sspSequence,
                        retryCount, placement
                    )
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "3")
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Returns the listener for one SSP load. When storing, with a nonzero loadTimeout, no
         * placement and scheduleFallback set, it also starts a timer. With batchSize 1 the timer
         * calls onFallbackTimeout. In larger batches only index 0 starts one, and that timer
         * completes the whole sequence unless an ad has returned or the flag is already set. The
         * flag is shared with the listener, so one of the two claims it first.
         */
        internal fun buildRequest(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            adListener: CrackleAdListener?,
            bidPrice: Double,
            adShouldBeStored: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspCount: Int,
            totalSsps: Int,
            inAppBid: AdResult,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            start: Long,
            placement: AdPlacement?,
            scheduleFallback: Boolean,
            newAdListener: CrackleNewAdListener?,
            testAdEnabled: Boolean
        ): RewardedInterstitialAdListener {
            val triggered = AtomicBoolean(false)
            if (adShouldBeStored) {
                try {
                    // Moves on when the SSP does not answer within the configured delay
                    if (adUnitInfo.loadTimeout != 0L &&
                        placement == null &&
                        scheduleFallback
                    ) {
                        if (
                            adUnitInfo.batchSize == 1
                        ) {
                            SdkExecutors.runBackgroundTaskWithDelay(
                                {
                                    onFallbackTimeout(
                                        triggered, sspName, context, adUnitInfo, adRequestId, testAdEnabled,
                                        bidPrice, adShouldBeStored, onAdLoadCompleted, index, sspCount, totalSsps,
                                        inAppBid, bidRequested, sspSequence, retryCount, placement
                                    )
                                },
                                adUnitInfo.loadTimeout
                            )
                        } else {
                            if (index == 0) {
                                SdkExecutors.runBackgroundTaskWithDelay(
                                    {
                                        if (
                                            !AdReturnTracker.isAdReturned(adRequestId)
                                            && !triggered.getAndSet(true)
                                        ) {
                                            completeSequence(
                                                context, adUnitInfo, adRequestId, testAdEnabled, bidPrice,
                                                adShouldBeStored, onAdLoadCompleted, index, sspCount, totalSsps,
                                                inAppBid, bidRequested, sspSequence, retryCount, placement
                                            )
                                        }
                                    },
                                    adUnitInfo.loadTimeout
                                )
                            }
                        }
                    }
                } catch (e: Throwable) {
                    ErrorLogger.logError(e.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "4")
                    // This catch is inside the adShouldBeStored branch, so the completion callback
                    // is called without a further check.
                    onAdLoadCompleted()
                }
            }
            return RewardedInterstitialAdListener(
                adRequestId, inAppBid, sspName, adShouldBeStored, onAdLoadCompleted, triggered, adUnitInfo, start,
                context, testAdEnabled, bidPrice, index, sspCount, totalSsps, bidRequested, sspSequence, retryCount,
                placement, adListener, newAdListener
            )
        }

        /**
         * Ends a sequence. If no placement has been tried yet, it looks for an in-house placement
         * at max(bidPrice, defaultPrice) and, when SSP "13" is registered, loads it and returns.
         * Responses from that load carry the placement back here, so the lookup is skipped the
         * second time. Otherwise it may schedule a retry and then calls the completion callback.
         */
        fun completeSequence(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAdEnabled: Boolean,
            bidPrice: Double,
            adShouldBeStored: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspCount: Int,
            totalSsps: Int,
            inAppBid: AdResult,
            bidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                if (placement == null) {
                    val matchedPlacement = AdUnitHelper.getInHouseAd(adUnitInfo, max(bidPrice, adUnitInfo.defaultPrice))
                    if (matchedPlacement != null) {
                        // SSP "13" is only loaded for a matching placement
                        val ssp = AdCacheManager.sspByName["13"]
                        if (ssp != null) {
                            loadSsp(
                                ssp, context, adUnitInfo, adRequestId, testAdEnabled, bidPrice, adShouldBeStored,
                                onAdLoadCompleted, index, sspCount, totalSsps, max(bidPrice, adUnitInfo.defaultPrice),
                                inAppBid, bidRequested, sspSequence, retryCount, matchedPlacement
                            )
                            return
                        }
                    }
                }
                // A retry is scheduled only while the unit has nothing cached, no ad has returned
                // for this id, and retryCount is below maxRetries. With maxRetries 2, retries 1
                // and 2 run and then retrying stops.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) && !AdReturnTracker.isAdReturned(adRequestId) &&
                    retryCount < adUnitInfo.maxRetries
                ) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        // Each retry uses a fresh timestamp id and the default adShouldBeStored of
                        // false, so the retried chain never calls this completion callback. The
                        // delay comes from AppInfo.getRetryDelayMs for the next retry number.
                        loadWithFallback(
                            context,
                            adUnitInfo,
                            AdCacheManager.timestampString(),
                            testAdEnabled,
                            bidPrice,
                            retryCount = retryCount + 1
                        )
                    }, AppInfo.getRetryDelayMs(retryCount + 1))
                }
                // The completion callback runs whether or not a retry was scheduled, so a caller
                // waiting on this sequence is released at once.
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "7")
                if (adShouldBeStored) {
                    onAdLoadCompleted()
                }
            }
        }
    }
}
