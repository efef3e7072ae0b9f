/*
 * Loads, caches and shows one rewarded ad unit, and runs a chain of SSP loads for each request on
 * background tasks. Each instance holds a price, listeners and at most one cached ad. loadAd and
 * showAd hand these to AdLoaderCoreHelper, along with loadWithRequestId and loadAndCacheAd as the
 * ways to start a load. The companion then walks the chain: loadAd2 checks frequency,
 * loadSspSequence filters and orders SSPs and may run an auction, and loadFromSsp and loadSsp
 * start the loads. Timeouts and failures move on through loadIfNotReturned and loadFromCache to
 * loadWithFallback, which tries an in-house placement and schedules retries.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.isActive
import tech.jalvalor.core_sdk.core.withoutSsp
import tech.jalvalor.core_sdk.core.AdLoaderCoreHelper
import tech.jalvalor.core_sdk.core.AdRefreshGate
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdReturnTracker
import tech.jalvalor.core_sdk.core.getSspsByLoad
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitHelper
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.BidAuction
import tech.jalvalor.core_sdk.core.BidNoticeTracker
import tech.jalvalor.core_sdk.core.CacheAd
import tech.jalvalor.core_sdk.core.CacheAdUtils
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.FloorPriceStore
import tech.jalvalor.core_sdk.core.FreqCapTracker
import tech.jalvalor.core_sdk.core.KeyCheck
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.SspBidSorter
import tech.jalvalor.core_sdk.core.SspFloorPrice
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Public calls work on this instance's state. The chain logic sits in the companion and gets
 * everything it needs as parameters; it reaches the instance only through callbacks such as the
 * cachedAd setter and getter and the completion lambda in loadWithRequestId.
 */
class CrackleRewardedAd {
    internal val context: Context
    /**
     * Nullable, because releaseInstance clears it. After that, loadAd resolves the unit from
     * adUnitInfo.adUnitId and the notice methods send "" as the id.
     */
    private var adUnitId: String?
    internal var price = 0.0
    private var adListener: CrackleAdListener? = null
    private var newAdListener: CrackleNewAdListener? = null
    private var rewardListener: CrackleUserRewardListener? = null
    /**
     * Holds at most one loaded ad. isReady, loadAd, showAd and sendLossNotice first replace it
     * with the result of CacheAdUtils.destroyIfExpired, so an expired ad is not reported or shown.
     */
    internal var cachedAd: CacheAd? = null
    /**
     * Resolved from format R and the unit id at construction. It is resolved again in each loadAd
     * call that gets past the early exits.
     */
    internal var adUnitInfo: AdUnitInfo
    /**
     * Read with get() when a load chain starts. Once enableTestAd sets it, nothing here clears it.
     * It makes loadSspSequence pick SSPs by test-ad support instead of by the unit's SSP order.
     */
    internal val testAdEnabled = AtomicBoolean(false)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, adUnitId: String?) {
        this.context = context
        // Starts SDK initialization with an empty completion callback before the ad unit lookup
        // below.
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        // A null id is passed to findAdUnitByFormat unchanged.
        adUnitInfo = AdCacheManager.findAdUnitByFormat(AdFormat.R, adUnitId)
    }

    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    fun isReady(): Boolean {
        // Drops an expired ad first, so readiness is judged only on an unexpired ad together with
        // the unit and the current price.
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        return AdLoaderCoreHelper.hasCachedAd(cachedAd, adUnitInfo, price)
    }

    fun loadAd() {
        // Each early exit below reports to the listeners on the main thread through
        // SdkExecutors.runOnMainThread and starts no load.
        if (AdRefreshGate.isBlockedAndroidVersion()) {
            SdkExecutors.runOnMainThread { notifyNoFill(this) }
            return
        }
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        val ad = cachedAd
        // An unexpired cached ad is reported as loaded again, and no new load starts.
        if (ad != null) {
            SdkExecutors.runOnMainThread { notifyLoaded(this, ad) }
            return
        }
        val format = AdFormat.R
        // Stops with no fill when FloorPriceStore already holds the current price under the
        // rewarded cooldown key. sfp adds exactly such an entry, so sfp(2.0) followed by loadAd
        // checks rate 2.0 against the rate it just added.
        if (FloorPriceStore.containsRate(format.cooldownKey, price)) {
            SdkExecutors.runOnMainThread { notifyNoFillOnLoad(this) }
            return
        }
        // Uses the previously resolved unit id when releaseInstance has cleared adUnitId.
        adUnitInfo = AdCacheManager.findAdUnitByFormat(format, adUnitId ?: adUnitInfo.adUnitId)
        // The request id is the current time in milliseconds as a string. It keys AdReturnTracker,
        // RequestCounter and KeyCheck for the whole chain.
        val adRequestId = System.currentTimeMillis().toString()
        // Unit, price and listeners are copied so that the values passed are the ones current at
        // this call. cachedAd is passed as a setter and getter instead, so the helper reads and
        // writes the live field.
        val loadAdInfo = adUnitInfo
        val loadPrice = price
        val loadAdListener = adListener
        val loadNewAdListener = newAdListener
        // loadWithRequestId is the loader the helper gets for this request id.
        AdLoaderCoreHelper.loadAd(
            loadPrice,
            adRequestId,
            ::loadWithRequestId,
            { cachedAd = it },
            { cachedAd },
            loadAdInfo,
            loadAdListener,
            loadNewAdListener
        )
        // Counts the request after the load is handed off, using the unit id resolved again above.
        SdkStore.trackRequest(adUnitInfo.adUnitId)
    }

    /**
     * Clears the listeners, unit id, cached ad and price. adUnitInfo and the test flag are kept,
     * so the instance can still load with the last resolved unit.
     */
    fun releaseInstance() {
        adListener = null
        rewardListener = null
        newAdListener = null
        adUnitId = null
        cachedAd = null
        price = 0.0
    }

    fun sendBidPrice(bidPrice: Double) {
        // Bids one cent above the given price: sendBidPrice(1.50) sets price to 1.51. loadAd then
        // uses that price for the floor check and the load chain.
        price = bidPrice + 0.01
    }

    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    fun sendWinNotice() {
        // A cleared id is sent as "". The cached ad is passed as it is, possibly null, with no
        // expiry check here.
        val id = adUnitId ?: ""
        BidNoticeTracker.sendWinNotice(AdFormat.R, id, price, cachedAd)
    }

    fun setListener(listener: CrackleAdListener) {
        adListener = listener
    }

    fun setListener(listener: CrackleNewAdListener) {
        newAdListener = listener
    }

    fun setRewardedListener(listener: CrackleUserRewardListener) {
        rewardListener = listener
    }

    fun sfp(floorPrice: Double) {
        // Records the floor under the rewarded cooldown key, which loadAd checks against price
        // before loading.
        FloorPriceStore.addRate(AdFormat.R.cooldownKey, floorPrice)
        price = floorPrice
    }

    fun showAd(activity: Activity) {
        // Drops an expired ad first, so the helper gets only an unexpired ad or null.
        // loadAndCacheAd is how the helper starts a new background load. The trailing lambda is
        // how it asks this instance to present the chosen SSP.
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        AdLoaderCoreHelper.showFullScreenAd(
            activity,
            cachedAd,
            adUnitInfo,
            price,
            adListener,
            newAdListener,
            ::loadAndCacheAd
        ) { ssp, cacheAd -> showSsp(activity, ssp, cacheAd) }
    }

    /**
     * Presents a cached ad through its SSP. The load callback has notifyCompletion true but
     * scheduleTimeout false, so no load timeout is armed, and it carries both listeners. The
     * reward listener is wrapped in UserRewardForwarder, and RewardedAdShowAction and
     * PaidEventHandler each get the cache entry.
     */
    private fun showSsp(activity: Activity, ssp: SSP, cacheAd: CacheAd) {
        val adListener = adListener
        val loadCallback = createLoadCallback(
            cacheAd.ssp, activity, cacheAd.adUnitInfo, AdCacheManager.timestampString(), adListener,
            price, true, {}, 0, 0, 0, AdResult(), false, cacheAd.ssp, 0, System.currentTimeMillis(), cacheAd.inHouseInfo,
            false, newAdListener, testAdEnabled.get()
        )
        val rewardListener = rewardListener
        ssp.showRewardedAd(
            activity,
            cacheAd.ad,
            adListener,
            loadCallback,
            UserRewardForwarder(rewardListener),
            RewardedAdShowAction(this, cacheAd),
            PaidEventHandler(cacheAd),
            adUnitInfo.showTimeout
        )
        // Cleared once the show is handed to the SSP, so the next loadAd starts a new load instead
        // of reporting the shown ad as loaded.
        cachedAd = null
    }

    private fun loadAndCacheAd() {
        // Starts a background load with a fresh timestamp id and notifyCompletion false. No
        // completion callback runs, and failures in the chain do not call back into this instance.
        loadAd2(this.context, adUnitInfo, AdCacheManager.timestampString(), testAdEnabled.get(), price)
    }

    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    /**
     * Drops an expired ad first and sends the loss notice with the remaining ad or null.
     * releaseInstance then resets the instance, so listeners and price must be set again before
     * the next auction.
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        cachedAd = CacheAdUtils.destroyIfExpired(cachedAd)
        val id = adUnitId ?: ""
        BidNoticeTracker.sendLossNotice(AdFormat.R, id, winBidPrice, cachedAd)
        releaseInstance()
    }

    /**
     * Apart from adLoading, these functions hold no state. Each step gets the request-wide values
     * (id, price, bid result, counts, retry count) as parameters and passes them on, so changing
     * one signature usually means changing every call site.
     */
    companion object {
        /**
         * Builds the forwarder that a network load reports to, and may arm a load timeout. A
         * timeout is armed only when notifyCompletion and scheduleTimeout are true, loadTimeout is
         * non-zero and there is no in-house placement. With batchSize 1 the timeout runs
         * loadIfNotReturned; in batch mode only sspIndex 0 arms one, and it goes straight to
         * loadWithFallback. The timeout acts only if its getAndSet(true) on isAdStatusReturned
         * comes first, and the forwarder gets the same flag.
         */
        private fun createLoadCallback(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdListener?,
            price: Double,
            notifyCompletion: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            loadStartTime: Long,
            inHouseAd: AdPlacement?,
            scheduleTimeout: Boolean,
            newListener: CrackleNewAdListener?,
            isTestAd: Boolean
        ): AdListenerForwarder {
            val isAdStatusReturned = AtomicBoolean(false)
            if (notifyCompletion) {
                try {
                    // Moves on to the next SSP when this one has not answered in time
                    if (adUnitInfo.loadTimeout != 0L && inHouseAd == null && scheduleTimeout) {
                        if (adUnitInfo.batchSize == 1) {
                            SdkExecutors.runBackgroundTaskWithDelay(
                                {
                                    loadIfNotReturned(
                                        isAdStatusReturned,
                                        sspName,
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        isTestAd,
                                        price,
                                        notifyCompletion,
                                        onAdLoadCompleted,
                                        sspIndex,
                                        sspCount,
                                        totalSspCount,
                                        crackleInAppBid,
                                        isBidFetched,
                                        sspSequence,
                                        retryCount,
                                        inHouseAd
                                    )
                                },
                                adUnitInfo.loadTimeout
                            )
                        } else if (sspIndex == 0) {
                            SdkExecutors.runBackgroundTaskWithDelay(
                                {
                                    // Falls back only if no ad has been returned for this request
                                    // id and this callback's flag was not already set; getAndSet
                                    // also sets the flag, so a second call does nothing.
                                    if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                        loadWithFallback(
                                            context,
                                            adUnitInfo,
                                            adRequestId,
                                            isTestAd,
                                            price,
                                            notifyCompletion,
                                            onAdLoadCompleted,
                                            sspIndex,
                                            sspCount,
                                            totalSspCount,
                                            crackleInAppBid,
                                            isBidFetched,
                                            sspSequence,
                                            retryCount,
                                            inHouseAd
                                        )
                                    }
                                },
                                adUnitInfo.loadTimeout
                            )
                        }
                    }
                } catch (th: Throwable) {
                    // A failure while arming the timeout still calls onAdLoadCompleted, and the
                    // forwarder is still built and returned.
                    val errorMessage = th.stackTraceToString()
                    ErrorLogger.logError(
                        errorMessage,
                        "CrackleRewardedAd_static_Function",
                        "4"
                    )
                    onAdLoadCompleted()
                }
            }
            return AdListenerForwarder(
                adRequestId,
                crackleInAppBid,
                sspName,
                notifyCompletion,
                onAdLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                loadStartTime,
                context,
                isTestAd,
                price,
                sspIndex,
                sspCount,
                totalSspCount,
                isBidFetched,
                sspSequence,
                retryCount,
                inHouseAd,
                listener,
                newListener
            )
        }

        /**
         * Starts one network load and records it. The per-SSP timeout comes from sspTimeouts at
         * the SSP's position in the unit's sspOrder. It is 0 when the name is not listed or the
         * timeout list is shorter. recordFrequency decides whether FreqCapTracker counts this
         * load.
         */
        private fun loadSsp(
            adUnitInfo: AdUnitInfo, ssp: SSP, context: Context, adRequestId: String, price: Double, notifyCompletion: Boolean,
            onAdLoadCompleted: () -> Unit, sspIndex: Int, sspCount: Int, totalSspCount: Int, isBidFetched: Boolean,
            sspSequence: String, retryCount: Int, inHouseAd: AdPlacement?, isTestAd: Boolean, sspAdUnitId: String,
            bidPrice: Double, crackleInAppBid: AdResult, sspOrder: List<String>, recordFrequency: Boolean,
        ) {
            try {
                val position = adUnitInfo.sspOrder.indexOf(ssp.name)
                var timeoutMs = 0L
                // Example: sspOrder [a, b, c] and sspTimeouts [3000, 4000] give b 4000 ms and c 0
                // ms.
                if (position in 0..(adUnitInfo.sspTimeouts.size - 1)) {
                    timeoutMs = adUnitInfo.sspTimeouts[position].toLong()
                }
                // scheduleTimeout is true here, so a load timeout is armed under the conditions
                // checked in createLoadCallback.
                val loadCallback = createLoadCallback(
                    ssp.name, context, adUnitInfo, adRequestId, null, price, notifyCompletion, onAdLoadCompleted,
                    sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidFetched, sspSequence, retryCount,
                    System.currentTimeMillis(), inHouseAd, true, null, isTestAd
                )
                // Impression and revenue tracking are handed to the SSP as callbacks, keyed by
                // this unit and the SSP name.
                val onAdShown = { SdkStore.trackImpression(adUnitInfo.adUnitId, inHouseAd, context, ssp.name) }
                val onAdClicked = { cpm: Double -> SdkStore.trackRevenue(cpm, adUnitInfo.adUnitId, ssp.name) }
                // An in-house placement supplies its own fields as the extra parameters. Otherwise
                // the payload of the bid result is used.
                val gamExtraParams = inHouseAd?.let { extra ->
                    listOf(extra.adUnitId, extra.ssp, extra.priority, extra.adFormat, extra.adUnit, extra.adState)
                } ?: crackleInAppBid.payload
                // Add-on units are requested only from SSPs that support them for format R. The
                // price is adjusted while AdUnitHelper reports a cooldown.
                val addOnAdUnits: Map<AdFormat, Pair<String, Double>> = if (ssp.isAddOnAdUnitIdSupported(AdFormat.R)) {
                    val adjustedPrice = if (AdUnitHelper.isCooldownActive(adUnitInfo)) {
                        val sspShare = adUnitInfo.settings.find { share -> share.name == ssp.name }
                        // Uses this SSP's threshold from settings, or defaultRatio when it has
                        // none. Example: revenueShare 0.2, bidPrice 2.0 and maxRatio 0.5 give (0.8
                        // * 2.0) / 0.5 = 3.2.
                        val revenueShare = sspShare?.threshold ?: adUnitInfo.defaultRatio
                        (1.0 - revenueShare) * bidPrice / (1.0 - adUnitInfo.maxRatio)
                    } else {
                        bidPrice
                    }
                    AdUnitHelper.getAddOnAdUnits(adUnitInfo, context, ssp, adjustedPrice)
                } else {
                    emptyMap()
                }
                // Built from the request price, not bidPrice, with the SSP order from
                // getSspsByLoad.
                val adRequestBundle = AdCacheManager.buildAdRequestBundle(context, ssp, sspAdUnitId, price, sspSequence, notifyCompletion, sspOrder)
                // For bid-capable SSPs the per-SSP timeout is cut to three quarters, so 4000 ms
                // becomes 3000 ms. Other SSPs get it unchanged.
                ssp.loadRewardedAd(
                    context, sspAdUnitId, loadCallback, onAdShown, onAdClicked, bidPrice,
                    gamExtraParams, addOnAdUnits, adUnitInfo.loadTimeout, adUnitInfo.bidTimeout, adRequestBundle, adUnitInfo.placementType,
                    if (ssp.isBidSupported()) (timeoutMs * 0.75).toLong() else timeoutMs,
                    adUnitInfo.adUnitId, false, isTestAd
                )
                // loadFromSsp passes true after an auction and for SSPs without bidding. Direct
                // loads of bid-capable SSPs are therefore not counted against the frequency cap.
                if (recordFrequency) {
                    FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                }
                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, notifyCompletion)
            } catch (th: Throwable) {
                val errorMessage = th.stackTraceToString()
                ErrorLogger.logError(
                    errorMessage,
                    "CrackleRewardedAd_static_Function",
                    "3F"
                )
                // Errors end the chain only for a load that reports completion. Otherwise they are
                // only logged.
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Decides how one SSP is loaded: through a single-SSP auction, directly, or, when it
         * cannot load, by moving on. bidPrice is the floor or bid for this SSP.
         */
        private fun loadFromSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            notifyCompletion: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            bidPrice: Double,
            crackleInAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: AdPlacement?
        ) {
            try {
                // With batchSize 1, an SSP that won the earlier auction loads the creative id from
                // that bid. In all other cases AdUnitHelper picks the id for the bid price.
                val adUnitId = if (crackleInAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1) {
                    crackleInAppBid.creativeId
                } else {
                    AdUnitHelper.getAdUnitId(adUnitInfo, context, ssp, bidPrice)
                }
                val format = AdFormat.R
                // The second list of the pair decides whether the SSP may load. The first list is
                // passed to loadSsp as the SSP order.
                val sspOrder = context.getSspsByLoad(format)
                // An SSP counts as loadable only with a non-empty id or an in-house placement,
                // because in-house loads take their id from the placement.
                if (sspOrder.second.contains(ssp.name) && (adUnitId.isNotEmpty() || inHouseAd != null)) {
                    // In batch mode a bid-capable SSP runs its own auction at its floor. A failed
                    // auction counts toward the batch through loadFromCache. A won auction loads
                    // with the winning creative id and price.
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        // The returned forwarder is not kept. The call is made for the timeout it
                        // may arm before the auction starts.
                        createLoadCallback(
                            ssp.name,
                            context,
                            adUnitInfo,
                            adRequestId,
                            null,
                            price,
                            notifyCompletion,
                            onAdLoadCompleted,
                            sspIndex,
                            sspCount,
                            totalSspCount,
                            crackleInAppBid,
                            isBidFetched,
                            sspSequence,
                            retryCount,
                            System.currentTimeMillis(),
                            inHouseAd,
                            true,
                            null,
                            isTestAd
                        )
                        BidAuction.loadBids(
                            context,
                            listOf(SspFloorPrice(ssp, bidPrice)),
                            listOf(format),
                            adUnitInfo,
                            notifyCompletion,
                            { _: AdsError ->
                                loadFromCache(
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestAd,
                                    price,
                                    notifyCompletion,
                                    onAdLoadCompleted,
                                    sspIndex,
                                    sspCount,
                                    totalSspCount,
                                    crackleInAppBid,
                                    isBidFetched,
                                    sspSequence,
                                    retryCount,
                                    inHouseAd
                                )
                            }
                        ) { data: AdResult ->
                            loadSsp(
                                adUnitInfo,
                                ssp,
                                context,
                                adRequestId,
                                price,
                                notifyCompletion,
                                onAdLoadCompleted,
                                sspIndex,
                                sspCount,
                                totalSspCount,
                                isBidFetched,
                                sspSequence,
                                retryCount,
                                inHouseAd,
                                isTestAd,
                                data.creativeId,
                                data.price,
                                data,
                                sspOrder.first,
                                true
                            )
                        }
                    } else {
                        // The in-house placement's own unit id takes precedence over the id
                        // resolved above.
                        val finalAdUnitId = inHouseAd?.adUnitId ?: adUnitId
                        loadSsp(
                            adUnitInfo,
                            ssp,
                            context,
                            adRequestId,
                            price,
                            notifyCompletion,
                            onAdLoadCompleted,
                            sspIndex,
                            sspCount,
                            totalSspCount,
                            isBidFetched,
                            sspSequence,
                            retryCount,
                            inHouseAd,
                            isTestAd,
                            finalAdUnitId,
                            bidPrice,
                            crackleInAppBid,
                            sspOrder.first,
                            !ssp.isBidSupported()
                        )
                    }
                } else {
                    // With batchSize 1, a skipped SSP moves the chain on at once through
                    // loadIfNotReturned with a fresh flag. It is also counted in loadFromCache,
                    // which falls back once all SSPs of the request are counted.
                    if (adUnitInfo.batchSize == 1) {
                        loadIfNotReturned(
                            AtomicBoolean(false),
                            ssp.name,
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            price,
                            notifyCompletion,
                            onAdLoadCompleted,
                            sspIndex,
                            sspCount,
                            totalSspCount,
                            crackleInAppBid,
                            isBidFetched,
                            sspSequence,
                            retryCount,
                            inHouseAd
                        )
                    }
                    loadFromCache(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        price,
                        notifyCompletion,
                        onAdLoadCompleted,
                        sspIndex,
                        sspCount,
                        totalSspCount,
                        crackleInAppBid,
                        isBidFetched,
                        sspSequence,
                        retryCount,
                        inHouseAd
                    )
                }
            } catch (th: Throwable) {
                val errorMessage = th.stackTraceToString()
                ErrorLogger.logError(
                    errorMessage,
                    "CrackleRewardedAd_static_Function",
                    "3"
                )
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Entry point of a load chain. AdUnitLoader.checkAdFrequency gets the shared adLoading
         * flag, a retry action, and the action that starts loadSspSequence at index 0 with no bid
         * result and bids not yet fetched. SdkStore.trackLaunchTime runs right after the check
         * returns. The defaults give a load with no completion callback, as used by retries and
         * background refills.
         */
        internal fun loadAd2(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            isTestAd: Boolean = false,
            price: Double = 0.0,
            notifyCompletion: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                AdUnitLoader.checkAdFrequency(
                    adUnitInfo,
                    notifyCompletion,
                    adLoading,
                    onAdLoadCompleted,
                    { retryWithDelay(context, adUnitInfo, isTestAd, price, retryCount) },
                    {
                        loadSspSequence(
                            context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted,
                            0, 0, AdResult(), false, AdErrors.internalError, retryCount
                        )
                    }
                )
                SdkStore.trackLaunchTime(adUnitInfo.adUnitId)
            } catch (th: Throwable) {
                val errorMessage = th.stackTraceToString()
                ErrorLogger.logError(errorMessage, "CrackleRewardedAd_static_Function", "1")
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Lives in the companion, so every instance and request of this class shares it.
         */
        private val adLoading = AtomicBoolean(false)

        /**
         * Moves on after one SSP timed out or could not load, at most once per flag and only while
         * the request has no returned ad. With notifyCompletion and an active bid from another
         * SSP, it loads the bid winner. Otherwise, if SSPs remain, it restarts loadSspSequence at
         * the next index. At the last SSP it loads an active bid winner from another SSP. If none
         * of these applies, nothing further happens here.
         */
        internal fun loadIfNotReturned(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            notifyCompletion: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: AdPlacement?
        ) {
            try {
                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                    // With notifyCompletion, an active bid from another SSP is tried before the
                    // remaining waterfall.
                    if (notifyCompletion && crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                        val ssp = AdCacheManager.sspByName[crackleInAppBid.sspName]
                        if (ssp != null) {
                            loadFromSsp(
                                ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                price,
                                true,
                                onAdLoadCompleted,
                                sspIndex,
                                sspCount,
                                totalSspCount,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                isBidFetched,
                                sspSequence,
                                retryCount,
                                inHouseAd
                            )
                        }
                    } else if (sspIndex < sspCount - 1) {
                        // Example: sspIndex 1 of sspCount 3 restarts at startIndex 2 with the
                        // empty-list retry reset. The bid result passes through withoutSsp for the
                        // SSP that just failed, and the SSP list is rebuilt with the current
                        // filters.
                        loadSspSequence(
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            price,
                            notifyCompletion,
                            onAdLoadCompleted,
                            0,
                            sspIndex + 1,
                            crackleInAppBid.withoutSsp(sspName),
                            isBidFetched,
                            AdErrors.internalError,
                            retryCount
                        )
                    } else if (crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                        val ssp = AdCacheManager.sspByName[crackleInAppBid.sspName]
                        if (ssp != null) {
                            loadFromSsp(
                                ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                price,
                                notifyCompletion,
                                onAdLoadCompleted,
                                sspIndex,
                                sspCount,
                                totalSspCount,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                isBidFetched,
                                sspSequence,
                                retryCount,
                                inHouseAd
                            )
                        }
                    }
                }
            } catch (th: Throwable) {
                val errorMessage = th.stackTraceToString()
                ErrorLogger.logError(
                    errorMessage,
                    "CrackleRewardedAd_static_Function",
                    "5"
                )
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Counts one finished SSP for the request. It calls loadWithFallback only when the count
         * reaches the expected total, and clears the counter first.
         */
        internal fun loadFromCache(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            notifyCompletion: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: AdPlacement?
        ) {
            try {
                RequestCounter.increment(adRequestId)
                // Only the last of the parallel SSP answers goes on to the fallback
                val count = if (adUnitInfo.batchSize == 1) totalSspCount else totalSspCount.coerceAtMost(adUnitInfo.batchSize)
                // Example: totalSspCount 5 and batchSize 3 give 3, so the third call for this id
                // falls back. With batchSize 1 all 5 must be counted.
                if (RequestCounter.count(adRequestId) == count) {
                    RequestCounter.clear(adRequestId)
                    loadWithFallback(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        price,
                        notifyCompletion,
                        onAdLoadCompleted,
                        sspIndex,
                        sspCount,
                        totalSspCount,
                        crackleInAppBid,
                        isBidFetched,
                        sspSequence,
                        retryCount,
                        inHouseAd
                    )
                }
            } catch (th: Throwable) {
                val errorMessage = th.stackTraceToString()
                ErrorLogger.logError(
                    errorMessage,
                    "CrackleRewardedAd_static_Function",
                    "6"
                )
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Builds the SSP list for one step of the chain and starts its loads. The filters are
         * test-ad support or the unit's order, format support, floor eligibility and the frequency
         * cap. With batchSize 1, bid-capable SSPs first go through one auction and the method
         * re-enters with its result; the rest form a waterfall loaded one by one. Otherwise up to
         * batchSize SSPs load in parallel from startIndex.
         */
        internal fun loadSspSequence(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            notifyCompletion: Boolean,
            onAdLoadCompleted: () -> Unit,
            emptyRetryCount: Int,
            startIndex: Int,
            crackleInAppBid: AdResult,
            isBidFetched: Boolean,
            adsError: AdsError,
            retryCount: Int,
        ) {
            try {
                val availableSsps = AdCacheManager.sspByName.entries
                    .filter {
                        // `!= true` treats a null setting as not enabled. The instance's own test
                        // flag can switch to test mode by itself.
                        if (CrackleSettings.isTestAdEnabled() != true && !isTestAd) {
                            // "13" is only loaded as the in-house fallback
                            adUnitInfo.sspOrder.contains(it.key) && it.key != "13"
                        } else {
                            it.value.isCrackleTestAdSupported()
                        }
                    }
                    .filter { it.value.isRewardedSupported() || it.value.isBidSupported() }
                    .filter { AdUnitHelper.isFloorPriceEligible(adUnitInfo, context, it.value, max(price, max(crackleInAppBid.price, adUnitInfo.defaultPrice))) }
                    .filterNot { FreqCapTracker.isFrequencyCapped(it.key, adUnitInfo) }
                if (availableSsps.isEmpty()) {
                    // Tries again once after 200 ms. A second empty result goes to the fallback
                    // with zero counts and an empty sequence.
                    if (emptyRetryCount < 1) {
                        SdkExecutors.runBackgroundTaskWithDelay({
                            loadSspSequence(context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted, emptyRetryCount + 1, startIndex, crackleInAppBid, isBidFetched, adsError, retryCount)
                        }, 200L)
                    } else {
                        loadWithFallback(context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted, startIndex, 0, 0, crackleInAppBid, isBidFetched, "", retryCount, null)
                    }
                    return
                }
                // Runs one auction over the bid-capable SSPs sorted by SspBidSorter. Both outcomes
                // re-enter with isBidFetched true, so the auction is not repeated. A win replaces
                // the bid result; a failure keeps it and passes the error as adsError.
                if (adUnitInfo.batchSize == 1 && !isBidFetched) {
                    val bidSsps = availableSsps.filter { it.value.isBidSupported() }.map { it.value }.toMutableList()
                    if (bidSsps.isNotEmpty()) {
                        val sortedBids = SspBidSorter.sortSsps(bidSsps, adUnitInfo, "", crackleInAppBid, price)
                        BidAuction.loadBids(
                            context, sortedBids, listOf(AdFormat.R), adUnitInfo, notifyCompletion,
                            { error: AdsError -> loadSspSequence(context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted, emptyRetryCount, startIndex, crackleInAppBid, true, error, retryCount) },
                            { data: AdResult -> loadSspSequence(context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted, emptyRetryCount, startIndex, data, true, adsError, retryCount) }
                        )
                        return
                    }
                }
                // With batchSize 1, bid-capable SSPs are left out of the waterfall because the
                // auction above covered them.
                val finalSspList = if (adUnitInfo.batchSize == 1) {
                    availableSsps.filterNot { it.value.isBidSupported() }.map { it.value }.toMutableList()
                } else {
                    availableSsps.map { it.value }.toMutableList()
                }
                val orderedSsps = SspBidSorter.sortSsps(finalSspList, adUnitInfo, adRequestId, crackleInAppBid, price)
                // The other bid-capable SSPs appear only in the sequence string and are not
                // loaded.
                val extraBids = if (adUnitInfo.batchSize == 1) {
                    availableSsps.filter { it.value.isBidSupported() && it.value.name != crackleInAppBid.sspName }.map { it.value }
                } else {
                    emptyList()
                }
                // With batchSize 1 the sequence is the bid winner's name, then the waterfall
                // order, then the other bidders. In batch mode the names are sorted, so the string
                // does not depend on load order.
                val combinedSequence = if (adUnitInfo.batchSize == 1) {
                    buildString {
                        append(crackleInAppBid.sspName)
                        orderedSsps.forEach { append(it.ssp.name) }
                        extraBids.forEach { append(it.name) }
                    }
                } else {
                    orderedSsps.sortedWith(compareBy { it.ssp.name }).joinToString("") { it.ssp.name }
                }
                // Example: 3 ordered SSPs plus a named bid winner give 4. loadFromCache compares
                // its count against this total.
                val maxTotal = orderedSsps.size + if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0
                if (startIndex < orderedSsps.size) {
                    // Example: batchSize 3 and startIndex 0 start indices 0, 1 and 2, and
                    // getOrNull skips indices past the end, so a list of 2 starts two loads. With
                    // batchSize 1 only the SSP at startIndex loads; later ones follow through
                    // loadIfNotReturned.
                    val endIndex = adUnitInfo.batchSize + startIndex
                    for (i in startIndex until endIndex) {
                        orderedSsps.getOrNull(i)?.let {
                            loadFromSsp(it.ssp, context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted, i, orderedSsps.size, maxTotal, it.floorPrice, crackleInAppBid, isBidFetched, combinedSequence, retryCount, null)
                        }
                    }
                    return
                }
                // Once the waterfall is used up, an active bid winner that is still in the
                // filtered list loads at its bid price. Otherwise the chain ends in
                // loadWithFallback.
                if (crackleInAppBid.isActive) {
                    availableSsps.find { it.key == crackleInAppBid.sspName }?.value?.let { ssp ->
                        loadFromSsp(ssp, context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted, startIndex, orderedSsps.size, maxTotal, crackleInAppBid.price, crackleInAppBid, isBidFetched, combinedSequence, retryCount, null)
                        return
                    }
                }
                loadWithFallback(context, adUnitInfo, adRequestId, isTestAd, price, notifyCompletion, onAdLoadCompleted, startIndex, orderedSsps.size, maxTotal, crackleInAppBid, isBidFetched, "", retryCount, null)
            } catch (th: Throwable) {
                val errorMessage = th.stackTraceToString()
                ErrorLogger.logError(errorMessage, "CrackleRewardedAd_static_Function", "2")
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Last step of a chain. If there is no in-house placement yet, it asks AdUnitHelper for
         * one at the higher of price and default price, loads it through SSP key "13" and returns.
         * Passing that placement on stops createLoadCallback from arming timeouts and keeps a
         * later fallback in the same chain from trying again. Otherwise it schedules a retry when
         * the unit is not cached, no ad was returned and retries remain, then reports completion.
         */
        internal fun loadWithFallback(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            notifyCompletion: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: AdPlacement?
        ) {
            try {
                if (inHouseAd == null) {
                    AdUnitHelper.getInHouseAd(
                        adUnitInfo,
                        max(price, adUnitInfo.defaultPrice)
                    )?.let { inHouse ->
                        AdCacheManager.sspByName["13"]?.let { ssp ->
                            loadFromSsp(
                                ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestAd,
                                price,
                                notifyCompletion,
                                onAdLoadCompleted,
                                sspIndex,
                                sspCount,
                                totalSspCount,
                                max(price, adUnitInfo.defaultPrice),
                                crackleInAppBid,
                                isBidFetched,
                                sspSequence,
                                retryCount,
                                inHouse
                            )
                            return
                        }
                    }
                }
                // Example: with maxRetries 2, retryCount 0 and 1 schedule a retry after
                // AppInfo.getRetryDelayMs(1) and getRetryDelayMs(2); retryCount 2 schedules none.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) && !AdReturnTracker.isAdReturned(adRequestId) && retryCount < adUnitInfo.maxRetries) {
                    val retryDelayMs =
                        AppInfo.getRetryDelayMs(retryCount + 1)
                    SdkExecutors.runBackgroundTaskWithDelay({
                        retryWithDelay(
                            context,
                            adUnitInfo,
                            isTestAd,
                            price,
                            retryCount
                        )
                    }, retryDelayMs)
                }
                // Completion is reported even when a retry was scheduled, because the retry runs
                // as a separate chain.
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            } catch (th: Throwable) {
                val errorMessage = th.stackTraceToString()
                ErrorLogger.logError(
                    errorMessage,
                    "CrackleRewardedAd_static_Function",
                    "7"
                )
                if (notifyCompletion) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Each retry gets a new timestamp id, so the return and counter state of the old request
         * does not carry over. It uses loadAd2's defaults, so it reports no completion.
         */
        private fun retryWithDelay(context: Context, adUnitInfo: AdUnitInfo, isTestAd: Boolean, price: Double, currentRetryCount: Int) {
            val adRequestId = AdCacheManager.timestampString()
            loadAd2(context, adUnitInfo, adRequestId, isTestAd, price, retryCount = currentRetryCount + 1)
        }

        /**
         * Each notify helper sends noFill to both listeners, either of which may be null.
         */
        private fun notifyNoFill(ad: CrackleRewardedAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
            ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyNoFillOnLoad(ad: CrackleRewardedAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
            ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyNoFillOnShow(ad: CrackleRewardedAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
            ad.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        /**
         * The eCpm is passed only when AdCacheManager.config.z is true. Otherwise the listeners
         * get 0.0.
         */
        private fun notifyLoaded(ad: CrackleRewardedAd, cachedAd: CacheAd) {
            ad.adListener?.onAdLoaded(if (AdCacheManager.config.z) cachedAd.crackleAd.eCpm else 0.0)
            ad.newAdListener?.onAdLoaded(if (AdCacheManager.config.z) cachedAd.crackleAd.eCpm else 0.0)
        }
    }

    /**
     * Passed to AdLoaderCoreHelper.loadAd as the loader for a request id. If KeyCheck reports the
     * id as already requested, it stops silently when checkAndMarkAdReturned returns true and
     * reports no fill on the main thread otherwise. In all other cases it starts loadAd2 with
     * notifyCompletion true. That completion hands the same id and this method back to
     * AdLoaderCoreHelper.loadAd, reading price, unit and listeners at that time rather than at the
     * first call.
     */
    internal fun loadWithRequestId(adRequestId: String) {
        if (KeyCheck.isAdRequested(adRequestId)) {
            if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) return
            SdkExecutors.runOnMainThread { notifyNoFillOnShow(this) }
            return
        }
        loadAd2(
            context,
            adUnitInfo,
            adRequestId,
            testAdEnabled.get(),
            price,
            true,
            onAdLoadCompleted = {
                AdLoaderCoreHelper.loadAd(
                    price,
                    adRequestId,
                    ::loadWithRequestId,
                    { cachedAd = it },
                    { cachedAd },
                    adUnitInfo,
                    adListener,
                    newAdListener
                )
            }
        )
    }
}
