/*
 * Loads and shows app open ads through a waterfall of SSPs, holding at most one loaded ad per
 * instance in cachedAd until it is shown, expires or is released. A request enters through load,
 * which hands control to loadFromSsps; that method filters the SSPs, runs one bid auction for
 * single-SSP batches, then starts SSPs batch by batch through loadForSsp and loadSingleSsp.
 * Timeouts and unloadable SSPs lead to retryNextSsp or checkFrequencyAndLoad, and both can end in
 * loadWithFallback, which tries SSP "13" and then schedules a fresh load with a higher
 * indexAdUnit. Shared state includes the companion-wide loadInProgress flag and RequestCounter and
 * AdReturnTracker, both keyed by adRequestId. It also includes one isAdStatusReturned flag per
 * listener, so that a timeout and an SSP answer cannot both move the waterfall on.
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
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.BidNoticeTracker
import tech.jalvalor.core_sdk.core.CacheAd
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.SspFloorPrice
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.FloorPriceStore
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.CacheAdUtils
import tech.jalvalor.core_sdk.core.withoutSsp
import tech.jalvalor.core_sdk.core.AdUnitHelper
import tech.jalvalor.core_sdk.core.AdLoaderCoreHelper
import tech.jalvalor.core_sdk.core.SspBidSorter
import tech.jalvalor.core_sdk.core.getSspsByLoad
import tech.jalvalor.core_sdk.core.isActive
import tech.jalvalor.core_sdk.core.AdReturnTracker
import tech.jalvalor.core_sdk.core.AdRefreshGate
import tech.jalvalor.core_sdk.core.KeyCheck
import tech.jalvalor.core_sdk.core.BidAuction
import tech.jalvalor.core_sdk.core.FreqCapTracker
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Crackle's App Open Ad wrapper.
 *
 * Crackle SDK provides a simplified interface for creating App Open Ad.
 */
class CrackleAppOpenAd(
    internal val context: Context, private var adUnitId: String?
) {

    /**
     * With no id given, init resolves the ad unit by calling findAdUnitByFormat with a null id for
     * the AO format.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Every notify helper reports to this listener and to newAdListener, so either one or both may
     * be set.
     */
    private var adListener: CrackleAdListener? = null
    private var newAdListener: CrackleNewAdListener? = null
    /**
     * Each of isReady, loadAd, showAd and sendLossNotice first replaces this with the result of
     * CacheAdUtils.destroyIfExpired. It is set to null after a show and on release.
     */
    internal var cachedAd: CacheAd? = null
    /**
     * Set by sendBidPrice, which adds 0.01, or by sfp. It is passed as the price of every load, as
     * the readiness threshold, and with win notices. releaseInstance resets it to 0.0.
     */
    internal var bidPrice: Double = 0.0
    /**
     * Read at load time by loadAndCacheAd and loadAdWithRequestId, and when building the show
     * listener. Setting it later does not change loads already started.
     */
    internal val testAdEnabled = AtomicBoolean(false)

    /**
     * Resolved once here and re-resolved at the start of every loadAd, so loads pick up the
     * current ad unit settings.
     */
    internal var adUnitInfo: AdUnitInfo

    /**
     * The SDK is initialised with an empty callback before the ad unit lookup. The lookup
     * therefore runs right away and does not wait for that callback.
     */
    init {
        CrackleSdk.initialize(context) {}
        adUnitInfo = AdCacheManager.findAdUnitByFormat(AdFormat.AO, adUnitId)
    }

    companion object {

        /**
         * Lives in the companion, so one flag is shared by every CrackleAppOpenAd instance. It is
         * passed to AdUnitLoader.checkAdFrequency for each load.
         */
        private val loadInProgress = AtomicBoolean(false)

        /**
         * Reports noFill to both listeners. loadAd posts this through runOnMainThread when
         * AdRefreshGate blocks the Android version.
         */
        private fun notifyFailedToLoad(ad: CrackleAppOpenAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
            ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        /**
         * Same noFill report as the other failure helpers. loadAd uses this one when
         * FloorPriceStore already holds the current bidPrice for the AO key.
         */
        private fun notifyFailedToLoadBid(ad: CrackleAppOpenAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
            ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        /**
         * Same noFill report. loadAdWithRequestId uses it when a request id was already requested
         * and checkAndMarkAdReturned returns false.
         */
        private fun notifyFailedToLoadFallback(ad: CrackleAppOpenAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
            ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        /**
         * The value passed is the cached ad's eCpm only when AdCacheManager.config.z is true;
         * otherwise both listeners receive 0.0.
         */
        private fun notifyAdLoaded(ad: CrackleAppOpenAd, cached: CacheAd) {
            ad.adListener?.onAdLoaded(if (AdCacheManager.config.z) cached.crackleAd.eCpm else 0.0)
            ad.newAdListener?.onAdLoaded(if (AdCacheManager.config.z) cached.crackleAd.eCpm else 0.0)
        }

        /**
         * Static entry point of one waterfall run. By default it gets a new timestamp request id,
         * no test ads, price 0.0 and allowRetry false. indexAdUnit counts the fallback retries
         * that led to this call.
         */
        internal fun load(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            isTestAd: Boolean = false,
            price: Double = 0.0,
            allowRetry: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            indexAdUnit: Int = 0
        ) {
            try {
                // The first lambda re-runs load with a new request id and default allowRetry. The
                // second starts the waterfall at attempt 0 and index 0, with an empty AdResult,
                // bidAttempted false and noFill as the starting error. checkAdFrequency decides
                // which lambda, if any, runs.
                AdUnitLoader.checkAdFrequency(
                    adUnitInfo, allowRetry, loadInProgress, onAdLoadCompleted,
                    { load(context, adUnitInfo, AdCacheManager.timestampString(), isTestAd, price, indexAdUnit = indexAdUnit) },
                    {
                        loadFromSsps(
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            price,
                            allowRetry,
                            onAdLoadCompleted,
                            0,
                            0,
                            AdResult(),
                            false,
                            AdErrors.noFill,
                            indexAdUnit
                        )
                    }
                )
                // Recorded only after checkAdFrequency returns without throwing; a throw skips it
                // and goes to the catch.
                SdkStore.trackRequest(adUnitInfo.adUnitId)
            } catch (t: Throwable) {
                // Like every catch in this companion, this logs the stack trace with its own code.
                // When allowRetry is set, the caller's completion callback is still invoked so a
                // retrying caller is not left waiting.
                ErrorLogger.logError(t.stackTraceToString(), "CrackleAppOpenAd_static_Function", "1")
                if (allowRetry) onAdLoadCompleted()
            }
        }

        /**
         * Moves a single-SSP waterfall past an SSP that timed out or could not load. The guard
         * lets it act only while the request has not been returned. getAndSet(true) also makes it
         * one-shot per listener flag, so a later answer from the same SSP sees the flag already
         * set.
         */
        internal fun retryNextSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            allowRetry: Boolean,
            onLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            waterfallSize: Int,
            crackleInAppBid: AdResult,
            bidAttempted: Boolean,
            sspSequence: String,
            indexAdUnit: Int,
            placement: AdPlacement?
        ) {
            try {
                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                    // First choice, only when allowRetry is set: if an active bid from a different
                    // SSP exists, that bidder is loaded at once at its bid price, with allowRetry
                    // true. The rest of the waterfall is skipped.
                    if (allowRetry && crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                        val ssp = AdCacheManager.sspByName[crackleInAppBid.sspName]
                        if (ssp != null) {
                            loadForSsp(
                                ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                price,
                                true,
                                onLoadCompleted,
                                sspIndex,
                                sspCount,
                                waterfallSize,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                bidAttempted,
                                sspSequence,
                                indexAdUnit,
                                placement
                            )
                        }
                    } else if (sspIndex < sspCount - 1) {
                        // Otherwise the next SSP is started. Example: with sspCount 3 and sspIndex
                        // 1, startIndex becomes 2. The failed SSP is removed from the bid via
                        // withoutSsp, and the error becomes internalError.
                        loadFromSsps(
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            price,
                            allowRetry,
                            onLoadCompleted,
                            0,
                            sspIndex + 1,
                            crackleInAppBid.withoutSsp(sspName),
                            bidAttempted,
                            AdErrors.internalError,
                            indexAdUnit
                        )
                    } else if (crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                        // Reached at the last waterfall index: the remaining active bid from
                        // another SSP is tried with the caller's allowRetry. If no such bid or SSP
                        // exists, nothing further is started here.
                        val ssp = AdCacheManager.sspByName[crackleInAppBid.sspName]
                        if (ssp != null) {
                            loadForSsp(
                                ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                price,
                                allowRetry,
                                onLoadCompleted,
                                sspIndex,
                                sspCount,
                                waterfallSize,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                bidAttempted,
                                sspSequence,
                                indexAdUnit,
                                placement
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "5")
                if (allowRetry) onLoadCompleted()
            }
        }

        /**
         * Counts responses for one request and falls back once the expected number is reached. The
         * target is waterfallSize when batchSize is 1, else min(waterfallSize, batchSize).
         * Example: waterfallSize 5 and batchSize 3 need 3 responses.
         */
        internal fun checkFrequencyAndLoad(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            allowRetry: Boolean,
            onLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            waterfallSize: Int,
            crackleInAppBid: AdResult,
            bidAttempted: Boolean,
            sspSequence: String,
            indexAdUnit: Int,
            placement: AdPlacement?
        ) {
            try {
                // Fall back only once every SSP of the current batch has responded
                RequestCounter.increment(adRequestId)
                val max = if (adUnitInfo.batchSize == 1) waterfallSize else min(waterfallSize, adUnitInfo.batchSize)
                if (RequestCounter.count(adRequestId) == max) {
                    // The counter is cleared before falling back, so the next batch of the same
                    // request id counts from zero. Because the check is an exact equality, only
                    // the response that hits the target triggers the fallback.
                    RequestCounter.clear(adRequestId)
                    loadWithFallback(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        price,
                        allowRetry,
                        onLoadCompleted,
                        sspIndex,
                        sspCount,
                        waterfallSize,
                        crackleInAppBid,
                        bidAttempted,
                        sspSequence,
                        indexAdUnit,
                        placement
                    )
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "6")
                if (allowRetry) onLoadCompleted()
            }
        }

        /**
         * Builds the eligible SSP list and starts either the bid auction or the batch beginning at
         * startIndex. attempt limits the delayed re-check for an empty list to one. bidAttempted
         * keeps the auction from running twice in one chain.
         */
        internal fun loadFromSsps(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            allowRetry: Boolean,
            onLoadCompleted: () -> Unit,
            attempt: Int,
            startIndex: Int,
            crackleInAppBid: AdResult,
            bidAttempted: Boolean,
            error: AdsError,
            indexAdUnit: Int
        ) {
            try {
                // With test ads only SSPs supporting Crackle test ads are used
                val filtered = AdCacheManager.sspByName.entries.filter {
                    if (CrackleSettings.isTestAdEnabled != true && !isTestAd) {
                        adUnitInfo.sspOrder.contains(it.key) && it.key != "13"
                    } else {
                        it.value.isCrackleTestAdSupported()
                    }
                }

                // Filter out SSPs that support neither AppOpen ads nor bidding
                val appOpenSupportedFiltered = filtered.filter {
                    it.value.isAppOpenSupported || it.value.isBidSupported()
                }

                // Floor eligibility is checked against the highest of price, the current bid's
                // price and defaultPrice. Example: 0.5, 1.2 and 0.3 give 1.2. Frequency-capped
                // SSPs are then dropped.
                val sortedFilteredList = appOpenSupportedFiltered.filter {
                    AdUnitHelper.isFloorPriceEligible(
                        adUnitInfo,
                        context,
                        it.value,
                        max(price, max(crackleInAppBid.price, adUnitInfo.defaultPrice))
                    )
                }.filter { !FreqCapTracker.isFrequencyCapped(it.key, adUnitInfo) }

                if (sortedFilteredList.isNotEmpty()) {
                    // The auction runs only for single-SSP batches and only before any bid has
                    // been tried. Both auction callbacks re-enter with bidAttempted true, so each
                    // chain reaches this block at most once.
                    if (adUnitInfo.batchSize == 1 && !bidAttempted) {
                        val filteredSspBids = sortedFilteredList.filter { it.value.isBidSupported() }

                        val sspBids = filteredSspBids.map { it.value }.toMutableList()

                        //Load from Bids
                        if (sspBids.isNotEmpty()) {
                            // Only bid-capable SSPs take part. The empty string is passed where
                            // the non-bid sort passes adRequestId.
                            val sspListFinal = SspBidSorter.sortSsps(sspBids,
                                adUnitInfo,
                                "",
                                crackleInAppBid,
                                price
                            )

                            // On failure the waterfall resumes with the old bid and the auction's
                            // error. On success it resumes with the winning AdResult and the
                            // earlier error. In both cases attempt and startIndex are unchanged.
                            BidAuction.loadBids(context,
                                sspListFinal,
                                listOf(AdFormat.AO),
                                adUnitInfo,
                                allowRetry,
                                { adsError: AdsError ->
                                    //If Bidding fails, we are falling back to non-Bid SSPs within the same waterfall
                                    loadFromSsps(
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        isTestAd,
                                        price,
                                        allowRetry,
                                        onLoadCompleted,
                                        attempt,
                                        startIndex,
                                        crackleInAppBid,
                                        true,
                                        adsError,
                                        indexAdUnit
                                    )
                                },
                                { inAppBid: AdResult ->
                                    loadFromSsps(
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        isTestAd,
                                        price,
                                        allowRetry,
                                        onLoadCompleted,
                                        attempt,
                                        startIndex,
                                        inAppBid,
                                        true,
                                        error,
                                        indexAdUnit
                                    )
                                })

                            //IMP: Return here to avoid further processing
                            return
                        }
                    }

                    // Non Bidding Sdks
                    val sdks = when {
                        // In single-SSP batches, bidders were already handled by the auction, so
                        // only non-bidders enter the waterfall. Larger batches include bidders,
                        // and loadForSsp runs a separate auction for each of them.
                        adUnitInfo.batchSize == 1 -> {
                            sortedFilteredList.filter { !it.value.isBidSupported() }.map { it.value }
                                .toMutableList()
                        }

                        else -> {
                            sortedFilteredList.map { it.value }.toMutableList()
                        }
                    }

                    // Each resulting item pairs an SSP with the floor price it is loaded at. The
                    // order of this list is the waterfall order that startIndex walks through.
                    val sspListFinalDef = SspBidSorter.sortSsps(sdks,
                        adUnitInfo,
                        adRequestId,
                        crackleInAppBid,
                        price
                    )

                    //Adding SSP Names in Sequence
                    val compSspName: String = if (adUnitInfo.batchSize == 1) {
                        // For single batches the sequence is the bid winner's name, then the
                        // sorted non-bidders, then the other bidders. Example: bid "A",
                        // non-bidders "B" and "C", another bidder "D" give "ABCD". Larger batches
                        // join the names sorted alphabetically.
                        val listToBeSkipped = sortedFilteredList.filter {
                            it.value.isBidSupported() && it.value.name != crackleInAppBid.sspName
                        }.map {
                            it.value
                        }.toMutableList()

                        crackleInAppBid.sspName + sspListFinalDef.joinToString("") {
                            it.ssp.name
                        } + listToBeSkipped.joinToString("") {
                            it.name
                        }
                    } else {
                        sspListFinalDef.sortedBy { it.ssp.name }
                            .joinToString("") { it.ssp.name }
                    }

                    //Considering crackleInAppBid.sspName as well for overall count
                    val waterFallSize = (if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0) + sspListFinalDef.size

                    // Starts the SSPs at indices startIndex up to startIndex + batchSize - 1, and
                    // getOrNull skips indices past the end. Example: size 5, batchSize 2 and
                    // startIndex 4 start only index 4. The return keeps the bid and the fallback
                    // from running while this batch is in flight.
                    if (startIndex < sspListFinalDef.size) {
                        val end = adUnitInfo.batchSize + startIndex
                        // Load the next batch of SSPs of the waterfall
                        for (i in startIndex until end) {
                            val item = sspListFinalDef.getOrNull(i)
                            if (item != null) {
                                loadForSsp(
                                    item.ssp,
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    price,
                                    allowRetry,
                                    onLoadCompleted,
                                    i,
                                    sspListFinalDef.size,
                                    waterFallSize,
                                    item.floorPrice,
                                    crackleInAppBid,
                                    bidAttempted,
                                    compSspName,
                                    indexAdUnit,
                                    null
                                )
                            }
                        }
                        return
                    }

                    //Final call for Crackle In-App Bid (if found any)
                    if (crackleInAppBid.isActive) {
                        // The bid winner is loaded last, and only if it is still in the filtered
                        // list. If it was capped or made ineligible, control goes on to
                        // loadWithFallback.
                        val bidSsp = sortedFilteredList.firstOrNull { it.key == crackleInAppBid.sspName }?.value
                        if (bidSsp != null) {
                            loadForSsp(
                                bidSsp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                price,
                                allowRetry,
                                onLoadCompleted,
                                startIndex,
                                sspListFinalDef.size,
                                waterFallSize,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                bidAttempted,
                                compSspName,
                                indexAdUnit,
                                null
                            )
                            return
                        }
                    }

                    // Reached with no batch left and no loadable bid. The empty sequence string is
                    // passed on to the fallback.
                    loadWithFallback(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        price,
                        allowRetry,
                        onLoadCompleted,
                        startIndex,
                        sspListFinalDef.size,
                        waterFallSize,
                        crackleInAppBid,
                        bidAttempted,
                        "",
                        indexAdUnit,
                        null
                    )
                } else if (attempt < 1) {
                    // No eligible SSP yet: try once more after a short delay
                    SdkExecutors.runBackgroundTaskWithDelay({
                        // Retries with attempt 1, so a second empty list goes to the fallback
                        // branch below instead of waiting again.
                        loadFromSsps(
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            price,
                            allowRetry,
                            onLoadCompleted,
                            attempt + 1,
                            startIndex,
                            crackleInAppBid,
                            bidAttempted,
                            error,
                            indexAdUnit
                        )
                    }, 200L)
                } else {
                    // No eligible SSP after the delayed retry. The fallback receives sspCount and
                    // waterfallSize of 0.
                    loadWithFallback(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        price,
                        allowRetry,
                        onLoadCompleted,
                        startIndex,
                        0,
                        0,
                        crackleInAppBid,
                        bidAttempted,
                        "",
                        indexAdUnit,
                        null
                    )
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "2")
                if (allowRetry) onLoadCompleted()
            }
        }

        /**
         * Issues the actual app open request to one SSP. It wires up a listener, impression and
         * revenue tracking, add-on ad units and a per-SSP timeout. recordFrequency decides whether
         * this load counts toward the SSP's frequency cap.
         */
        internal fun loadSingleSsp(
            adUnitInfo: AdUnitInfo,
            ssp: SSP,
            context: Context,
            adRequestId: String,
            price: Double,
            allowRetry: Boolean,
            onLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            waterfallSize: Int,
            bidAttempted: Boolean,
            sspSequence: String,
            indexAdUnit: Int,
            placement: AdPlacement?,
            isTestAd: Boolean,
            sspAdUnitId: String,
            sspPrice: Double,
            crackleInAppBid: AdResult,
            sspOrder: List<String>,
            recordFrequency: Boolean
        ) {
            try {
                // The per-SSP timeout comes from sspTimeouts at the SSP's position in sspOrder. It
                // is 0 when the SSP is not listed or the timeout list is shorter.
                val position = adUnitInfo.sspOrder.indexOf(ssp.name)
                val limit = if (position >= 0 && position < adUnitInfo.sspTimeouts.size) {
                    adUnitInfo.sspTimeouts[position].toLong()
                } else {
                    0L
                }

                // This listener is built with scheduleTimeout true, so a retrying load also gets a
                // fallback timer. Both listener slots are null, and startTime is taken now.
                val listener = createLoadListener(
                    ssp.name,
                    context,
                    adUnitInfo,
                    adRequestId,
                    null,
                    price,
                    allowRetry,
                    onLoadCompleted,
                    sspIndex,
                    sspCount,
                    waterfallSize,
                    crackleInAppBid,
                    bidAttempted,
                    sspSequence,
                    indexAdUnit,
                    System.currentTimeMillis(),
                    placement,
                    true,
                    null,
                    isTestAd
                )

                val onImpression: () -> Unit = {
                    SdkStore.trackImpression(adUnitInfo.adUnitId, placement, context, ssp.name)
                }

                val onPaid: (Double) -> Unit = { value ->
                    SdkStore.trackRevenue(value, adUnitInfo.adUnitId, ssp.name)
                }

                // In-house placements pass their own fields as ad parameters; otherwise the bid's
                // payload is used.
                val adParams = if (placement != null) {
                    listOf(
                        placement.adUnitId,
                        placement.ssp,
                        placement.priority,
                        placement.adFormat,
                        placement.adUnit,
                        placement.adState
                    )
                } else {
                    crackleInAppBid.payload
                }
                val map = if (ssp.isAddOnAdUnitIdSupported(AdFormat.AO)) {

                    // During cooldown the price is rescaled by the SSP's split factor. Example:
                    // sspPrice 2.0, splitFactor 0.2 and maxRatio 0.5 give 2.0 × 0.8 / 0.5 = 3.2.
                    // The factor is the SSP's threshold from settings, or defaultRatio when no
                    // setting matches.
                    val bBid = if (AdUnitHelper.isCooldownActive(adUnitInfo)) {
                        //get split factor for dynamic bid and added in b_bid
                        val splitFactor =
                            adUnitInfo.settings.find { it.name == ssp.name }?.threshold ?: adUnitInfo.defaultRatio
                        sspPrice * (1 - splitFactor) / (1 - adUnitInfo.maxRatio)
                    } else {
                        sspPrice
                    }
                    AdUnitHelper.getAddOnAdUnits(adUnitInfo, context, ssp, bBid)
                } else {
                    mapOf()
                }

                // Bid-capable SSPs get three quarters of the per-SSP limit. Example: 4000 becomes
                // 3000. Other SSPs get the full limit.
                ssp.loadAppOpenAd(
                    context,
                    sspAdUnitId,
                    listener,
                    onImpression,
                    onPaid,
                    sspPrice,
                    adParams,
                    map,
                    adUnitInfo.loadTimeout,
                    adUnitInfo.bidTimeout,
                    AdCacheManager.buildAdRequestBundle(context, ssp, sspAdUnitId, price, sspSequence, allowRetry, sspOrder),
                    adUnitInfo.placementType,
                    if (ssp.isBidSupported()) (limit * 0.75).toLong() else limit,
                    adUnitInfo.adUnitId,
                    false,
                    isTestAd
                )

                // loadForSsp passes true after a won per-SSP bid, and for non-bidding SSPs
                // otherwise. A bidder loaded directly, for example as the single-batch bid winner,
                // is not recorded here.
                if (recordFrequency) {
                    FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                }

                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, allowRetry)
            } catch (th: Throwable) {
                ErrorLogger.logError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3F")
                if (allowRetry) onLoadCompleted()
            }
        }

        /**
         * Decides how one SSP is loaded: through its own auction, directly, or skipped as
         * unloadable. In every case the outcome feeds back into the waterfall's retry or counting
         * logic.
         */
        internal fun loadForSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            allowRetry: Boolean,
            onLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            waterfallSize: Int,
            sspPrice: Double,
            crackleInAppBid: AdResult,
            bidAttempted: Boolean,
            sspSequence: String,
            indexAdUnit: Int,
            placement: AdPlacement?
        ) {
            try {
                // The single-batch bid winner is loaded with the creative id from its bid. Every
                // other SSP gets an ad unit id that AdUnitHelper picks for sspPrice.
                val adUnitId = if (crackleInAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1) {
                    crackleInAppBid.creativeId
                } else {
                    AdUnitHelper.getAdUnitId(adUnitInfo, context, ssp, sspPrice)
                }

                val format = AdFormat.AO
                // The second element of the pair names the SSPs allowed to load this format. The
                // first is passed on as the SSP order for the request bundle. Loading also needs a
                // non-empty ad unit id or an in-house placement.
                val pair = context.getSspsByLoad(format)
                val load =
                    pair.second.contains(ssp.name) && (adUnitId.isNotEmpty() || placement != null)

                if (load) {
                    // Bidders inside multi-SSP batches bid on their own. createLoadListener is
                    // called here only for its timeout scheduling, and the returned object is not
                    // kept.
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        // Schedules the load timeout for this SSP
                        createLoadListener(
                            ssp.name,
                            context,
                            adUnitInfo,
                            adRequestId,
                            null,
                            price,
                            allowRetry,
                            onLoadCompleted,
                            sspIndex,
                            sspCount,
                            waterfallSize,
                            crackleInAppBid,
                            bidAttempted,
                            sspSequence,
                            indexAdUnit,
                            System.currentTimeMillis(),
                            placement,
                            true,
                            null,
                            isTestAd
                        )

                        // A failed bid counts as one batch response through checkFrequencyAndLoad.
                        // A won bid loads with the winning creative id and price and records
                        // frequency.
                        BidAuction.loadBids(context,
                            listOf(SspFloorPrice(ssp, sspPrice)),
                            listOf(format),
                            adUnitInfo,
                            allowRetry,
                            { _: AdsError ->
                                checkFrequencyAndLoad(
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    price,
                                    allowRetry,
                                    onLoadCompleted,
                                    sspIndex,
                                    sspCount,
                                    waterfallSize,
                                    crackleInAppBid,
                                    bidAttempted,
                                    sspSequence,
                                    indexAdUnit,
                                    placement
                                )
                            },
                            { inAppBid: AdResult ->
                                loadSingleSsp(
                                    adUnitInfo,
                                    ssp,
                                    context,
                                    adRequestId,
                                    price,
                                    allowRetry,
                                    onLoadCompleted,
                                    sspIndex,
                                    sspCount,
                                    waterfallSize,
                                    bidAttempted,
                                    sspSequence,
                                    indexAdUnit,
                                    placement,
                                    isTestAd,
                                    inAppBid.creativeId,
                                    inAppBid.price,
                                    inAppBid,
                                    pair.first,
                                    true
                                )
                            })
                    } else {
                        // An in-house placement's own ad unit id takes precedence over the one
                        // resolved above.
                        val bidToSet = placement?.adUnitId ?: adUnitId
                        loadSingleSsp(
                            adUnitInfo,
                            ssp,
                            context,
                            adRequestId,
                            price,
                            allowRetry,
                            onLoadCompleted,
                            sspIndex,
                            sspCount,
                            waterfallSize,
                            bidAttempted,
                            sspSequence,
                            indexAdUnit,
                            placement,
                            isTestAd,
                            bidToSet,
                            sspPrice,
                            crackleInAppBid,
                            pair.first,
                            !ssp.isBidSupported()
                        )
                    }
                } else {
                    // Single batches move on through retryNextSsp with a fresh flag, so only
                    // AdReturnTracker can stop it. Every batch size then counts the skipped SSP as
                    // a response.
                    if (adUnitInfo.batchSize == 1) {
                        retryNextSsp(
                            AtomicBoolean(false),
                            ssp.name,
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            price,
                            allowRetry,
                            onLoadCompleted,
                            sspIndex,
                            sspCount,
                            waterfallSize,
                            crackleInAppBid,
                            bidAttempted,
                            sspSequence,
                            indexAdUnit,
                            placement
                        )
                    }

                    checkFrequencyAndLoad(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        price,
                        allowRetry,
                        onLoadCompleted,
                        sspIndex,
                        sspCount,
                        waterfallSize,
                        crackleInAppBid,
                        bidAttempted,
                        sspSequence,
                        indexAdUnit,
                        placement
                    )
                }

            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3")
                if (allowRetry) onLoadCompleted()
            }
        }

        /**
         * Returns a Player2 that carries the whole waterfall state and the isAdStatusReturned flag
         * created here. When allowRetry is set, it may also schedule a timeout that advances the
         * waterfall if that flag is still unset by then.
         */
        internal fun createLoadListener(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdListener?,
            price: Double,
            allowRetry: Boolean,
            onLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            waterfallSize: Int,
            crackleInAppBid: AdResult,
            bidAttempted: Boolean,
            sspSequence: String,
            indexAdUnit: Int,
            startTime: Long,
            placement: AdPlacement?,
            scheduleTimeout: Boolean,
            crackleNewAdListener: CrackleNewAdListener?,
            isTestAd: Boolean
        ): Player2 {

            val isAdStatusReturned = AtomicBoolean(false)
            if (allowRetry) {
                try {
                    // Move on in the waterfall when the SSP does not answer within the timeout
                    if (adUnitInfo.loadTimeout != 0L && placement == null && scheduleTimeout) {
                        // Single batches get one timer per SSP, which leads to retryNextSsp. In
                        // larger batches only the SSP at index 0 schedules a timer, and it
                        // triggers the fallback for the whole request.
                        if (adUnitInfo.batchSize == 1) {
                            SdkExecutors.runBackgroundTaskWithDelay({
                                retryNextSsp(
                                    isAdStatusReturned,
                                    sspName,
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    price,
                                    allowRetry,
                                    onLoadCompleted,
                                    sspIndex,
                                    sspCount,
                                    waterfallSize,
                                    crackleInAppBid,
                                    bidAttempted,
                                    sspSequence,
                                    indexAdUnit,
                                    placement
                                )
                            }, adUnitInfo.loadTimeout)
                        } else if (sspIndex == 0) {
                            SdkExecutors.runBackgroundTaskWithDelay({
                                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                    loadWithFallback(
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        isTestAd,
                                        price,
                                        allowRetry,
                                        onLoadCompleted,
                                        sspIndex,
                                        sspCount,
                                        waterfallSize,
                                        crackleInAppBid,
                                        bidAttempted,
                                        sspSequence,
                                        indexAdUnit,
                                        placement
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (e: Throwable) {
                    ErrorLogger.logError(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "4")
                    // Unlike the other catches, completion is invoked without re-checking
                    // allowRetry, because this block only runs when allowRetry is true.
                    onLoadCompleted()
                }
            }

            return Player2(
                adRequestId,
                crackleInAppBid,
                sspName,
                allowRetry,
                onLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                startTime,
                context,
                isTestAd,
                price,
                sspIndex,
                sspCount,
                waterfallSize,
                bidAttempted,
                sspSequence,
                indexAdUnit,
                placement,
                listener,
                crackleNewAdListener
            )
        }

        /**
         * Last stage of a waterfall run: it tries an in-house ad through SSP "13", and otherwise
         * schedules a complete new load with a higher retry index.
         */
        internal fun loadWithFallback(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            allowRetry: Boolean,
            onLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            waterfallSize: Int,
            crackleInAppBid: AdResult,
            bidAttempted: Boolean,
            sspSequence: String,
            indexAdUnit: Int,
            placement: AdPlacement?
        ) {
            try {
                // Try SSP "13" with a matching placement before giving up
                if (placement == null) {
                    // The in-house match is looked up at max(price, defaultPrice). The match is
                    // passed on as the placement, so a fallback reached from that load skips this
                    // step and cannot loop.
                    val match = AdUnitHelper.getInHouseAd(adUnitInfo, max(price, adUnitInfo.defaultPrice))
                    if (match != null) {
                        val crackleSsp = AdCacheManager.sspByName["13"]
                        if (crackleSsp != null) {
                            loadForSsp(
                                crackleSsp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                price,
                                allowRetry,
                                onLoadCompleted,
                                sspIndex,
                                sspCount,
                                waterfallSize,
                                max(price, adUnitInfo.defaultPrice),
                                crackleInAppBid,
                                bidAttempted,
                                sspSequence,
                                indexAdUnit,
                                match
                            )
                            return
                        }
                    }
                }

                // A new load is scheduled only if the ad unit has nothing cached, the request has
                // not been returned, and the retry budget remains. Example: with maxRetries 3,
                // retries 1 to 3 are scheduled from indexAdUnit 0, 1 and 2.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo)
                    && !AdReturnTracker.isAdReturned(adRequestId)
                    && indexAdUnit < adUnitInfo.maxRetries
                ) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        // The retry gets a new request id and the default allowRetry false, so the
                        // original completion callback does not carry over.
                        load(
                            context, adUnitInfo, AdCacheManager.timestampString(), isTestAd, price,
                            indexAdUnit = indexAdUnit + 1
                        )
                    }, AppInfo.getRetryDelayMs(indexAdUnit + 1))
                }
                // Completion is signalled whether or not a retry was scheduled.
                if (allowRetry) onLoadCompleted()
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "7")
                if (allowRetry) onLoadCompleted()
            }
        }
    }

    /**
     * Enable test ad for all SSPs registered for this AdUnit.
     */
    fun enableTestAd() {
        // Only loads started after this call see the flag, because it is read when load is called.
        testAdEnabled.set(true)
    }

    /**
     * Check if app open AdUnit is ready to display or not.
     * Call this API to confirm that ad is ready.
     *
     * @return true if ad is ready, false otherwise.
     */
    val isReady: Boolean
        get() {
            // Expired ads are dropped and the field updated before the readiness check. That check
            // also receives the ad unit and bidPrice.
            val ad = CacheAdUtils.destroyIfExpired(cachedAd); cachedAd = ad
            return AdLoaderCoreHelper.hasCachedAd(ad, adUnitInfo, bidPrice)
        }

    /**
     * Loads the ad.
     */
    fun loadAd() {
        // Checks run in order: blocked Android version, an unexpired cached ad, then a bidPrice
        // already recorded for the AO key. Each reports on the main thread and returns before any
        // network load.
        if (AdRefreshGate.isBlockedAndroidVersion()) { SdkExecutors.runOnMainThread { notifyFailedToLoad(this) }; return }

        val cached = CacheAdUtils.destroyIfExpired(cachedAd); cachedAd = cached
        if (cached != null) { SdkExecutors.runOnMainThread { notifyAdLoaded(this, cached) }; return }

        val format = AdFormat.AO
        // After sfp, bidPrice equals the rate sfp just added, so this check receives exactly that
        // value.
        if (FloorPriceStore.containsRate(format.key, bidPrice)) { SdkExecutors.runOnMainThread { notifyFailedToLoadBid(this) }; return }

        // Falls back to the current ad unit's id when the instance id was cleared by
        // releaseInstance.
        adUnitInfo = AdCacheManager.findAdUnitByFormat(format, adUnitId ?: adUnitInfo.adUnitId)
        val adRequestId = System.currentTimeMillis().toString()
        // The helper receives this instance's loadAdWithRequestId as the loader, plus a setter and
        // a getter for cachedAd. Through these it reads and stores the loaded ad.
        AdLoaderCoreHelper.loadAd(
            bidPrice, adRequestId,
            ::loadAdWithRequestId,
            { cacheAd: CacheAd? -> cachedAd = cacheAd },
            { cachedAd },
            adUnitInfo, adListener, newAdListener
        )
        SdkStore.trackLaunchTime(adUnitInfo.adUnitId)
    }

    /**
     * Release the instance of [CrackleAppOpenAd].
     */
    fun releaseInstance() {
        // Clears listeners, id, cached ad and price. A released instance has to get a new listener
        // before its callbacks report anything again.
        adListener = null
        newAdListener = null
        adUnitId = null
        cachedAd = null
        bidPrice = 0.0
    }

    /**
     * Pass the secondBidPrice/CpmPriceFloor to Crackle SDK.
     *
     * @param bidPrice Pass the secondBidPrice or CpmPriceFloor
     */
    fun sendBidPrice(bidPrice: Double) {
        // Example: a second price of 1.50 is stored as 1.51.
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Send loss signal to Crackle if you lose the bid.
     */
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid)
    }

    /**
     * Send win signal to Crackle if you won the bid.
     */
    fun sendWinNotice() {
        // A null adUnitId is sent as an empty string. The cached ad is passed as is, without the
        // expiry check the loss path does.
        BidNoticeTracker.sendWinNotice(AdFormat.AO, adUnitId.orEmpty(), bidPrice, cachedAd)
    }

    /**
     * Listener for [CrackleAppOpenAd].
     */
    fun setListener(listener: CrackleAdListener) {
        this.adListener = listener
    }

    /**
     * Set custom price floor for auction.
     *
     * @param floorPrice new price floor
     */
    fun sfp(floorPrice: Double) {
        // The floor is stored per format, so it applies to the AO key as a whole. It also becomes
        // this instance's bidPrice.
        FloorPriceStore.addRate(AdFormat.AO.key, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * Shows the unexpired cached ad through showFullScreenAd, which is also given loadAndCacheAd
     * as a loader. The show callback calls the SSP's showAppOpenAd with listeners, tracking and
     * showTimeout.
     */
    fun showAd(activity: Activity) {
        val ad = CacheAdUtils.destroyIfExpired(cachedAd); cachedAd = ad
        // The listener built for showing never schedules a timeout and uses a fresh request id.
        // As for the other formats, the show's callbacks track the impression and the revenue.
        AdLoaderCoreHelper.showFullScreenAd(activity, ad, adUnitInfo, bidPrice, adListener, newAdListener, ::loadAndCacheAd) { ssp: SSP, cacheAd: CacheAd ->
            ssp.showAppOpenAd(
                activity, cacheAd.ad, adListener,
                createLoadListener(
                    cacheAd.ssp, activity, cacheAd.adUnitInfo, AdCacheManager.timestampString(), adListener, bidPrice,
                    true, {}, 0, 0, 0, AdResult(), false, cacheAd.ssp, 0,
                    System.currentTimeMillis(), cacheAd.inHouseInfo, false, newAdListener, testAdEnabled.get()
                ),
                { SdkStore.trackImpression(cacheAd.adUnitInfo.adUnitId, cacheAd.inHouseInfo, activity, cacheAd.ssp) },
                PaidEventHandler(cacheAd), adUnitInfo.showTimeout
            )
            // The ad is dropped once the show call is made, so a shown ad cannot be shown twice
            // from this instance.
            cachedAd = null
        }
    }

    /**
     * Starts a static load with the instance's test flag and price. allowRetry stays false, so no
     * completion callback or timeout timer is involved.
     */
    private fun loadAndCacheAd() {
        load(context, adUnitInfo, AdCacheManager.timestampString(), testAdEnabled.get(), bidPrice)
    }

    /**
     * Send loss signal to Crackle if you lose the bid.
     * @param winBidPrice this is the winning price
     */
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    /**
     * Listener for [CrackleAppOpenAd].
     */
    fun setListener(listener: CrackleNewAdListener) {
        this.newAdListener = listener
    }

    /**
     * Send loss signal to Crackle if you lose the bid.
     * @param bidLossReason reason the bid was lost
     */
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    /**
     * Send loss signal to Crackle if you lose the bid.
     * @param bidLossReason reason the bid was lost
     * @param winBidPrice this is the winning price
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // The loss notice uses the unexpired cached ad. releaseInstance then clears the ad, the
        // listeners and the price.
        val ad = CacheAdUtils.destroyIfExpired(cachedAd); cachedAd = ad
        BidNoticeTracker.sendLossNotice(AdFormat.AO, adUnitId.orEmpty(), winBidPrice, ad)
        releaseInstance()
    }

    /**
     * Loads the ad as per requestID.
     */
    fun loadAdWithRequestId(requestId: String) {
        // If the id was already requested, the request ends quietly when checkAndMarkAdReturned
        // returns true; otherwise noFill is reported on the main thread.
        if (KeyCheck.isAdRequested(requestId)) {
            if (AdReturnTracker.checkAndMarkAdReturned(requestId)) return
            SdkExecutors.runOnMainThread { notifyFailedToLoadFallback(this) }
            return
        }
        // New ids start a retrying load whose completion runs AdLoaderCoreHelper.loadAd again with
        // the same id. If that helper calls this method again, the already-requested branch above
        // decides the outcome.
        load(context, adUnitInfo, requestId, testAdEnabled.get(), bidPrice, true, {
            AdLoaderCoreHelper.loadAd(
                bidPrice, requestId,
                ::loadAdWithRequestId,
                { cacheAd: CacheAd? -> cachedAd = cacheAd },
                { cachedAd },
                adUnitInfo, adListener, newAdListener
            )
        })
    }
}
