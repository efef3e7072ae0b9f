/*
 * Shows banner ads in a FrameLayout and drives the chain that loads them. After setAdUnit,
 * setAdSizes and setListener, loadAd calls requestAd, which serves an ad from the shared cache or
 * starts loadAdWithDefaults. The companion functions then walk an ordered SSP list through
 * loadSspSequence, loadSsp and loadBannerFromSsp, with bid auctions, per-SSP timeouts,
 * batch-failure counting and a fallback with delayed retries. A notifying load ends by calling
 * requestAd again with the same request id, so that second cache lookup decides between
 * applyLoadedAd and a no-fill report. Once destroy has run, the view does nothing more.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.RequestCounter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.AdCacheLookup
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdReturnedListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.isActive
import tech.jalvalor.core_sdk.core.withoutSsp
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdRefreshGate
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdReturnTracker
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.getAdUnitId
import tech.jalvalor.core_sdk.core.getAddOnAdUnits
import tech.jalvalor.core_sdk.core.getInHouseAd
import tech.jalvalor.core_sdk.core.isCooldownActive
import tech.jalvalor.core_sdk.core.isFloorPriceEligible
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.AdViewRegistry
import tech.jalvalor.core_sdk.core.BidAuction
import tech.jalvalor.core_sdk.core.BidNoticeTracker
import tech.jalvalor.core_sdk.core.CacheAd
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.FloorPriceStore
import tech.jalvalor.core_sdk.core.FreqCapTracker
import tech.jalvalor.core_sdk.core.KeyCheck
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.SspBidSorter
import tech.jalvalor.core_sdk.core.SspFloorPrice
import tech.jalvalor.core_sdk.core.getSspsByLoad
import tech.jalvalor.core_sdk.core.addAdAttribution
import tech.jalvalor.core_sdk.core.removeAdAttribution
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class CrackleAdView : FrameLayout {

    /**
     * The ad currently shown. destroyCurrentAd either parks it in AdCacheManager.expiringAds or
     * destroys its SSP view, and sendLossNotice may clear it.
     */
    internal var ad: CacheAd? = null
    /**
     * Requested formats. Element 0 is the primary format used for the ad unit lookup, cache
     * lookups and bid notices, and loadAd may insert an adaptive format at index 0. Loads receive
     * a copy made with toList().
     */
    internal val adFormats = CopyOnWriteArrayList<AdFormat>()
    internal var adUnitId: String = ""
    /**
     * Floor for cache lookups and the load chain. sendBidPrice stores the given price plus 0.01,
     * and sfp stores the floor as given. 0.0 means none was set, which allows the background floor
     * and the zero-floor second lookup in requestAd.
     */
    private var bidPrice = 0.0
    private val testAdEnabled = AtomicBoolean(false)

    /**
     * Passed into the load chain as isFirstAdRequest. Whichever of applyLoadedAd or
     * loadWithFallback clears it first ends the first-request state. After that, collapsible
     * positions are dropped and onAdLoaded fires only while AppInfo.cachedValue is empty.
     */
    private val firstAdRequest = AtomicBoolean(true)
    /**
     * One-shot future from startAutoRefresh. Each run reloads the ad and schedules the next run.
     */
    private var refreshTask: ScheduledFuture<*>? = null
    private var adListener: CrackleAdViewAdListener? = null
    private var newAdListener: CrackleNewAdViewAdListener? = null
    /**
     * Set once by releaseView. loadAd and requestAd return early once it is true.
     */
    private val isAdDestroyed = AtomicBoolean(false)

    companion object {
        // Shared by every CrackleAdView rather than held per view, and handed to
        // AdUnitLoader.checkAdFrequency.
        private val loadInFlight = AtomicBoolean(false)

        // Tears a view down once: getAndSet lets only the first call proceed, so repeated destroy
        // calls do nothing. Refresh is cancelled first, and a reload that is already running still
        // stops at the isAdDestroyed check in loadAd, because the flag is set before anything
        // else.
        private fun releaseView(view: CrackleAdView) {
            if (view.isAdDestroyed.getAndSet(true)) return
            view.pauseAutoRefresh()
            try {
                // Removes this view from the map of every registered activity. A failure is logged
                // and teardown continues.
                for ((_, manager) in AdViewRegistry.activityAdViews) manager.adViewMap.remove(view)
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "REMOVE_ACTIVITY_AD_VIEW_EXCEPTION")
            }
            // Runs before the fields are reset, so destroyCurrentAd still sees ad and can park or
            // destroy it.
            view.destroyCurrentAd()
            view.adListener = null
            view.newAdListener = null
            view.refreshTask = null
            view.adFormats.clear()
            view.adUnitId = ""
            view.bidPrice = 0.0
        }

        // Body of each refresh tick: reload, then schedule the next tick, so the chain keeps going
        // one interval after each load starts.
        private fun loadAndScheduleRefresh(view: CrackleAdView) {
            view.loadAd()
            view.startAutoRefresh()
        }

        // Runs on the main thread, where requestAd posts it, because it replaces child views. The
        // previous ad is released first. The new one is then taken out of expiringAds and, when
        // its cacheMode is neither 0 nor 1 and it has a request id, put back into cachedAds so
        // destroyCurrentAd can find it later by request id.
        private fun applyLoadedAd(view: CrackleAdView, cacheAd: CacheAd) {
            view.destroyCurrentAd()
            view.ad = cacheAd
            AdCacheManager.expiringAds.remove(cacheAd)
            if (cacheAd.adUnitInfo.cacheMode != 0 && cacheAd.adUnitInfo.cacheMode != 1 && cacheAd.adRequestId.isNotEmpty()) {
                AdCacheManager.cachedAds.add(cacheAd)
            }
            // Records an impression against the ad unit's frequency cap before the view is
            // attached.
            AdUnitLoader.postImpression(cacheAd.adUnitInfo.frequencyCap, cacheAd.adUnitInfo.adUnitId)
            view.addCachedAdView(cacheAd)
            // Listeners hear onAdLoaded only for the first ad of this view or while
            // AppInfo.cachedValue is empty; later refreshes swap the view silently.
            // getAndSet clears the first-request flag, so this happens at most once per view
            // through that flag.
            if ((view.firstAdRequest.getAndSet(false) || AppInfo.cachedValue.isEmpty())) {
                // The reported value is the eCPM from SspBidSorter only when
                // AdCacheManager.config.z is set; otherwise listeners get 0.0.
                view.adListener?.onAdLoaded(
                    (if (AdCacheManager.config.z) SspBidSorter.getCacheAdEcpm(cacheAd, view.bidPrice) else 0.0)
                )
                view.newAdListener?.onAdLoaded(
                    CrackleAd(
                        (if (AdCacheManager.config.z) SspBidSorter.getCacheAdEcpm(cacheAd, view.bidPrice) else 0.0),
                        cacheAd.crackleAd.width,
                        cacheAd.crackleAd.height
                    )
                )
            }
        }

        // Each of the three no-fill helpers sends AdErrors.noFill to both listener kinds. Callers
        // post them to the main thread.
        private fun notifyListenersNoFill(view: CrackleAdView) {
            view.adListener?.onAdFailedToLoad(AdErrors.noFill)
            view.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyListenersNoFillOnRefresh(view: CrackleAdView) {
            view.adListener?.onAdFailedToLoad(AdErrors.noFill)
            view.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyListenersNoFillOnLoad(view: CrackleAdView) {
            view.adListener?.onAdFailedToLoad(AdErrors.noFill)
            view.newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        // Entry point of the load chain. An empty format list only completes, and only when notify
        // is true, so the caller's completion still runs. Otherwise checkAdFrequency gets the
        // shared loadInFlight flag and two continuations. The first runs refreshAd and starts a
        // new non-notifying load one retry later. The second starts loadSspSequence from position
        // 0, with no in-app bid and bidEnabled false. The index argument becomes loadSspSequence's
        // retryCount.
        internal fun loadAdWithDefaults(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            testAd: Boolean = false,
            bid: Double = 0.0,
            notify: Boolean = false,
            isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
            onAdLoadCompleted: () -> Unit = {},
            refreshAd: () -> Unit = {},
            index: Int = 0
        ) {
            try {
                if (adFormat.isEmpty()) {
                    if (notify) {
                        onAdLoadCompleted()
                    }
                } else {
                    AdUnitLoader.checkAdFrequency(
                        adUnitInfo,
                        notify,
                        loadInFlight,
                        onAdLoadCompleted,
                        {
                            refreshAd()
                            loadAfterDelay(context, adFormat, adUnitInfo, testAd, bid, index)
                        },
                        {
                            loadSspSequence(
                                context, adFormat, adUnitInfo, adRequestId, testAd, bid, notify,
                                isFirstAdRequest, onAdLoadCompleted, refreshAd, 0, 0, AdResult(),
                                false, AdErrors.noFill, index
                            )
                        }
                    )
                    // Counts the request after checkAdFrequency returns, whichever continuation it
                    // picked.
                    SdkStore.trackRequest(adUnitInfo.adUnitId)
                }
            } catch (ex: Throwable) {
                // Any exception still completes a notifying load, so requestAd gets its second
                // pass.
                ErrorLogger.logError(
                    ex.stackTraceToString(), "CrackleAdView_static_Function", "1"
                )
                if (notify) {
                    onAdLoadCompleted()
                }
            }
        }

        // Starts a fresh, non-notifying load at once, with a new timestamp id and the copied
        // format list. Passing index + 1 raises the retry count, so a chain at retryCount 1
        // restarts at 2. Any waiting happens in the caller.
        private fun loadAfterDelay(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            testAd: Boolean,
            bid: Double,
            index: Int
        ) {
            loadAdWithDefaults(
                context, adFormat.toList(), adUnitInfo,
                AdCacheManager.timestampString(), testAd, bid, index = index + 1
            )
        }

        // Counts failures per request id and falls back once the whole batch has failed. The limit
        // is retryLimit for batchSize 1, otherwise min(retryLimit, batchSize). With batchSize 3
        // and retryLimit 5, the third failure for the id matches 3, clears the counter and calls
        // loadWithFallback. The test is equality, so only the call that reaches the limit falls
        // back.
        internal fun loadIfSlotFree(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                RequestCounter.increment(adRequestId)
                val maxLimitPerRequest =
                    if (adUnitInfo.batchSize == 1) retryLimit else minOf(
                        retryLimit,
                        adUnitInfo.batchSize
                    )
                if (RequestCounter.count(adRequestId) == maxLimitPerRequest) {
                    RequestCounter.clear(adRequestId)
                    loadWithFallback(
                        context, adFormat, adUnitInfo, adRequestId, testAd, bid, notify, isFirstAdRequest, onAdLoadCompleted,
                        refreshAd, index, count, retryLimit, crackleInAppBid, bidEnabled, sspSequence,
                        retryCount, placement
                    )
                }
            } catch (ex: Throwable) {
                ErrorLogger.logError(
                    ex.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "6"
                )
                if (notify) onAdLoadCompleted()
            }
        }

        private fun retryWithNextIndex(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            loadSspSequence(
                context, adFormat, adUnitInfo, adRequestId, testAd, bid,
                notify, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                index + 1, count, crackleInAppBid, bidEnabled, adsError, retryCount
            )
        }

        // Last resort for a request. With no placement, getInHouseAd is asked for an ad at floor
        // max(bid, defaultPrice); bid 0.5 and defaultPrice 0.8 give 0.8. If there is one, it is
        // loaded as a placement through the SSP stored under key "13", and nothing else here runs.
        // Otherwise this may call refreshAd, schedules a delayed retry, and completes a notifying
        // load.
        internal fun loadWithFallback(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                if (placement == null) {
                    val inHouseFloor = max(bid, adUnitInfo.defaultPrice)
                    adUnitInfo.getInHouseAd(inHouseFloor)
                        ?.let { inHouseAd ->
                            AdCacheManager.sspByName["13"]?.let { inHouseSsp ->
                                loadSsp(
                                    inHouseSsp,
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    testAd,
                                    bid,
                                    notify,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    index,
                                    count,
                                    retryLimit,
                                    inHouseFloor,
                                    crackleInAppBid,
                                    bidEnabled,
                                    sspSequence,
                                    retryCount,
                                    inHouseAd
                                )
                                return
                            }
                        }
                }
                // refreshAd runs only on the first attempt of a chain, and then only after the
                // view's first request or while AppInfo.cachedValue is empty.
                if (retryCount == 0 && (!isFirstAdRequest.get() || AppInfo.cachedValue.isEmpty())) {
                    refreshAd()
                }
                // Retries while the unit is not cached, no ad has been returned for this id, and
                // retryCount is below maxRetries. With maxRetries 2, the chain retries at counts 1
                // and 2 and stops there. The delay comes from AppInfo.getRetryDelayMs for the next
                // count.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) && !AdReturnTracker.isAdReturned(
                        adRequestId
                    ) && retryCount < adUnitInfo.maxRetries
                ) {
                    val enforcedRetryCount = AppInfo.getRetryDelayMs(retryCount + 1)
                    SdkExecutors.runBackgroundTaskWithDelay({
                        loadAfterDelay(
                            context, adFormat, adUnitInfo, testAd,
                            bid, retryCount
                        )
                    }, enforcedRetryCount)
                }
                // getAndSet clears the first-request flag. After the first request, a notifying
                // load therefore completes here only while AppInfo.cachedValue is empty.
                if (notify && (isFirstAdRequest.getAndSet(false) || AppInfo.cachedValue.isEmpty())) {
                    onAdLoadCompleted()
                }
            } catch (ex: Throwable) {
                ErrorLogger.logError(
                    ex.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "7"
                )
                if (notify) onAdLoadCompleted()
            }
        }

        // Moves on after one SSP failed or timed out. It stops if an ad was already returned for
        // the id, and isAdStatusReturned lets only the first caller for a given handle act. With
        // notify and an active in-app bid from another SSP, that bidder is loaded at its price. If
        // this SSP was not the last (index < count - 1), the sequence resumes at the next position
        // with this SSP removed from the bid. For the last SSP, an active bid from another SSP is
        // loaded.
        internal fun tryNextSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ) {
            try {
                if (AdReturnTracker.isAdReturned(adRequestId)) {
                    return
                }
                if (!isAdStatusReturned.getAndSet(true)) {
                    when {
                        notify && crackleInAppBid.isActive && crackleInAppBid.sspName != sspName -> {
                            AdCacheManager.sspByName[crackleInAppBid.sspName]?.let { ssp ->
                                loadSsp(
                                    ssp, context, adFormat,
                                    adUnitInfo, adRequestId, testAd, bid, true,
                                    isFirstAdRequest, onAdLoadCompleted, refreshAd,
                                    index, count, retryLimit, crackleInAppBid.price,
                                    crackleInAppBid, bidEnabled, sspSequence, retryCount, placement
                                )
                            }
                        }

                        // loadSspSequence takes its start position in the count argument, so
                        // passing index + 1 there selects the next SSP. With three SSPs and
                        // batchSize 1, a failure at index 0 loads sortedSsp[1].
                        index < count - 1 -> {
                            loadSspSequence(
                                context, adFormat, adUnitInfo, adRequestId, testAd, bid, notify, isFirstAdRequest,
                                onAdLoadCompleted, refreshAd, 0, index + 1, crackleInAppBid.withoutSsp(
                                    sspName
                                ), bidEnabled, AdErrors.internalError, retryCount
                            )
                        }

                        else -> {
                            if (crackleInAppBid.isActive && crackleInAppBid.sspName != sspName) {
                                AdCacheManager.sspByName[crackleInAppBid.sspName]?.let { ssp ->
                                    loadSsp(
                                        ssp, context, adFormat, adUnitInfo, adRequestId, testAd, bid, notify, isFirstAdRequest,
                                        onAdLoadCompleted, refreshAd, index, count, retryLimit, crackleInAppBid.price,
                                        crackleInAppBid, bidEnabled, sspSequence, retryCount, placement
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                ErrorLogger.logError(
                    ex.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "5"
                )
                if (notify) onAdLoadCompleted()
            }
        }

        // Builds the handle that the SSP load receives. For notifying loads with a nonzero
        // loadTimeout and no placement, it also schedules a timeout. For batchSize 1 the timeout
        // runs tryNextSsp. For larger batches, only the handle at position 0 schedules
        // loadWithFallback, so one batch gets one timer. The same isAdStatusReturned flag goes
        // into both the timeout and the handle.
        private fun createLoadHandle(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            launchTime: Long,
            placement: AdPlacement?
        ): LoadRequestHandle {
            val isAdStatusReturned = AtomicBoolean(false)
            if (notify) {
                try {
                    // Schedules the fallback load in case this SSP does not answer in time
                    if (adUnitInfo.loadTimeout != 0L && placement == null) {
                        val loadAdRunnable: (() -> Unit)? = if (adUnitInfo.batchSize == 1) {
                            deferredLoadSsp(
                                isAdStatusReturned,
                                sspName,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                testAd,
                                bid,
                                notify,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                index,
                                count,
                                retryLimit,
                                crackleInAppBid,
                                bidEnabled,
                                sspSequence,
                                retryCount,
                                placement
                            )
                        } else if (index == 0) {
                            deferredLoadAny(
                                adRequestId,
                                isAdStatusReturned,
                                context,
                                adFormat,
                                adUnitInfo,
                                testAd,
                                bid,
                                notify,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                index,
                                count,
                                retryLimit,
                                crackleInAppBid,
                                bidEnabled,
                                sspSequence,
                                retryCount,
                                placement
                            )
                        } else {
                            null
                        }
                        loadAdRunnable?.let {
                            SdkExecutors.runBackgroundTaskWithDelay(it, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (ex: Throwable) {
                    ErrorLogger.logError(
                        ex.stackTraceToString(),
                        "CrackleAdView_static_Function",
                        "4"
                    )
                    // A failure while scheduling completes the load; this block runs only when
                    // notify is true.
                    onAdLoadCompleted()
                }
            }
            return LoadRequestHandle(
                adRequestId,
                crackleInAppBid,
                sspName,
                notify,
                onAdLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                launchTime,
                context,
                adFormat,
                testAd,
                bid,
                isFirstAdRequest,
                refreshAd,
                index,
                count,
                retryLimit,
                bidEnabled,
                sspSequence,
                retryCount,
                placement
            )
        }

        // Starts one SSP. The string in bidPrice is the winning bid's creativeId when this SSP won
        // the in-app bid and batchSize is 1; otherwise it is the ad unit id from getAdUnitId at
        // floor bidValue. The SSP must be in the supported list from getSspsByLoad for the primary
        // format, and needs a non-empty string or a placement. If not, the failure is counted, and
        // with batchSize 1 the waterfall also moves on.
        private fun loadSsp(
            ssp: SSP,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            bidValue: Double,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?,
        ) {
            try {
                var bidPrice =
                    if (crackleInAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1) {
                        crackleInAppBid.creativeId
                    } else {
                        adUnitInfo.getAdUnitId(
                            context,
                            ssp,
                            bidValue
                        )
                    }
                val supportedSsp = context.getSspsByLoad(adFormat[0])
                if (supportedSsp.second.contains(ssp.name) && (bidPrice.length > 0 || placement != null)) {
                    // Bid-capable SSPs in a batch run their own one-SSP auction at floor bidValue.
                    // The handle made here is not kept; creating it schedules the timeout. A lost
                    // auction counts as a batch failure, and a won one loads the bid's creative at
                    // the bid price.
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        createLoadHandle(
                            ssp.name,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            testAd,
                            bid,
                            notify,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            index,
                            count,
                            retryLimit,
                            crackleInAppBid,
                            bidEnabled,
                            sspSequence,
                            retryCount,
                            System.currentTimeMillis(),
                            placement
                        )
                        BidAuction.loadBids(
                            context,
                            listOf(
                                SspFloorPrice(
                                    ssp,
                                    bidValue
                                )
                            ),
                            adFormat,
                            adUnitInfo,
                            notify,
                            { _: AdsError ->
                                loadIfSlotFree(
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    testAd,
                                    bid,
                                    notify,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    index,
                                    count,
                                    retryLimit,
                                    crackleInAppBid,
                                    bidEnabled,
                                    sspSequence,
                                    retryCount,
                                    placement
                                )
                            },
                            { inAppBid: AdResult ->
                                loadBannerFromSsp(
                                    adUnitInfo,
                                    ssp,
                                    context,
                                    isFirstAdRequest,
                                    adFormat,
                                    adRequestId,
                                    testAd,
                                    bid,
                                    notify,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    index,
                                    count,
                                    retryLimit,
                                    bidEnabled,
                                    sspSequence,
                                    retryCount,
                                    placement,
                                    inAppBid.creativeId,
                                    inAppBid.price,
                                    inAppBid,
                                    supportedSsp.first,
                                    false
                                )
                            }
                        )
                    } else {
                        // A placement's adUnitId overrides the string. Only non-bidding SSPs count
                        // as new calls for FreqCapTracker.
                        bidPrice = placement?.adUnitId ?: bidPrice
                        val isNewSspCall = !ssp.isBidSupported()
                        loadBannerFromSsp(
                            adUnitInfo,
                            ssp,
                            context,
                            isFirstAdRequest,
                            adFormat,
                            adRequestId,
                            testAd,
                            bid,
                            notify,
                            onAdLoadCompleted,
                            refreshAd,
                            index,
                            count,
                            retryLimit,
                            bidEnabled,
                            sspSequence,
                            retryCount,
                            placement,
                            bidPrice,
                            bidValue,
                            crackleInAppBid,
                            supportedSsp.first,
                            isNewSspCall
                        )
                    }
                } else {
                    // Both calls run for batchSize 1: tryNextSsp with a fresh flag moves the
                    // waterfall on, and loadIfSlotFree still counts the failure.
                    if (adUnitInfo.batchSize == 1) {
                        tryNextSsp(
                            AtomicBoolean(false),
                            ssp.name,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            testAd,
                            bid,
                            notify,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            index,
                            count,
                            retryLimit,
                            crackleInAppBid,
                            bidEnabled,
                            sspSequence,
                            retryCount,
                            placement
                        )
                    }
                    loadIfSlotFree(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        testAd,
                        bid,
                        notify,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        index,
                        count,
                        retryLimit,
                        crackleInAppBid,
                        bidEnabled,
                        sspSequence,
                        retryCount,
                        placement
                    )
                }

            } catch (ex: Throwable) {
                ErrorLogger.logError(
                    ex.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "3"
                )
                if (notify) onAdLoadCompleted()
            }
        }

        // Wraps tryNextSsp in a lambda that createLoadHandle schedules after loadTimeout. The
        // arguments are captured when the lambda is built.
        private fun deferredLoadSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ): () -> Unit = {
            tryNextSsp(
                isAdStatusReturned,
                sspName,
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                testAd,
                bid,
                notify,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                index,
                count,
                retryLimit,
                crackleInAppBid,
                bidEnabled,
                sspSequence,
                retryCount,
                placement
            )
        }

        // Timeout body for batches. It falls back only if no ad came back for the id and the flag
        // had not yet been claimed, and it claims the flag in the same step.
        private fun deferredLoadAny(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?
        ): () -> Unit = {
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                loadWithFallback(
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    testAd,
                    bid,
                    notify,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    index,
                    count,
                    retryLimit,
                    crackleInAppBid,
                    bidEnabled,
                    sspSequence,
                    retryCount,
                    placement
                )
            }
        }

        // Builds the candidate SSP list and starts the next step. Here index counts empty-list
        // retries and count is the start position in the sorted list. In test mode, any SSP that
        // supports test ads is a candidate. Otherwise a candidate is in sspOrder but not key "13",
        // supports the primary format or bidding, is eligible at floor max(bid, in-app bid price,
        // defaultPrice), and is not frequency capped. For example, 0.2, 0.5 and 0.3 give a floor
        // of 0.5. An empty result becomes null.
        internal fun loadSspSequence(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            crackleInAppBid: AdResult,
            bidEnabled: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            try {
                val supportedSSp =
                    AdCacheManager.sspByName.entries.filter { (key, ssp) ->
                        if (CrackleSettings.isTestAdEnabled() == true || testAd) ssp.isCrackleTestAdSupported()
                        else adUnitInfo.sspOrder.contains(key) && key != "13"
                    }.filter { (_, ssp) ->
                        ssp.isBannerAdSupported(adFormat[0]) || ssp.isBidSupported()
                    }.filter { (_, ssp) ->
                        val bidFloor = max(
                            bid,
                            max(crackleInAppBid.price, adUnitInfo.defaultPrice)
                        )
                        adUnitInfo.isFloorPriceEligible(
                            context,
                            ssp,
                            bidFloor
                        )
                    }
                        .filter { !FreqCapTracker.isFrequencyCapped(it.key, adUnitInfo) }.takeIf { it.isNotEmpty() }
                if (supportedSSp != null) {
                    // For batchSize 1, the bidding SSPs first hold one auction. Both outcomes
                    // re-enter with bidEnabled true, so the auction runs once per chain. A lost
                    // auction keeps the old in-app bid and passes on the error; a won one replaces
                    // the bid.
                    if (adUnitInfo.batchSize == 1 && !bidEnabled) {
                        val supportBidSSps = supportedSSp.filter { (_, ssp) ->
                            ssp.isBidSupported()
                        }.map { it.value }.toMutableList()
                        if (supportBidSSps.isNotEmpty()) {
                            val sortedSSp = SspBidSorter.sortSsps(
                                supportBidSSps,
                                adUnitInfo,
                                "",
                                crackleInAppBid,
                                bid
                            )
                            BidAuction.loadBids(
                                context,
                                sortedSSp,
                                adFormat,
                                adUnitInfo,
                                notify,
                                { error: AdsError ->
                                    loadSspSequence(
                                        context, adFormat, adUnitInfo, adRequestId, testAd, bid, notify,
                                        isFirstAdRequest, onAdLoadCompleted, refreshAd, index, count,
                                        crackleInAppBid, true, error, retryCount
                                    )
                                },
                                { inAppBid: AdResult ->
                                    loadSspSequence(
                                        context, adFormat, adUnitInfo, adRequestId, testAd, bid, notify,
                                        isFirstAdRequest, onAdLoadCompleted, refreshAd, index, count,
                                        inAppBid, true, adsError, retryCount
                                    )
                                }
                            )
                            return
                        }
                    }
                    // For batchSize 1 the bidders are left out here, since their auction winner is
                    // carried in crackleInAppBid.
                    val sspList = if (adUnitInfo.batchSize == 1) {
                        supportedSSp.filter { (_, ssp) -> !ssp.isBidSupported() }
                            .map { it.value }.toMutableList()
                    } else {
                        supportedSSp.map { it.value }.toMutableList()
                    }
                    val sortedSsp =
                        SspBidSorter.sortSsps(
                            sspList,
                            adUnitInfo,
                            adRequestId,
                            crackleInAppBid,
                            bid
                        )

                    // For batchSize 1, the key is the in-app bid's SSP name, then the sorted
                    // names, then the other bidding SSPs' names. For batches, it is the sorted
                    // names in alphabetical order, so the key does not depend on rank.
                    val sspSequenceKey = if (adUnitInfo.batchSize == 1) {
                        StringBuilder().apply {
                            append(crackleInAppBid.sspName)
                            supportedSSp.filter { (_, ssp) -> ssp.isBidSupported() && ssp.name != crackleInAppBid.sspName }
                                .map { it.value }.toMutableList().apply {
                                    sortedSsp.forEach {
                                        append(it.ssp.name)
                                    }
                                }
                                .forEach { append(it.name) }
                        }
                    } else {
                        sortedSsp.sortedWith(compareBy { it.ssp.name })
                            .joinToString(separator = "") { it.ssp.name }
                    }.toString()

                    // Counts a named in-app bidder as one more request: three sorted SSPs plus a
                    // bidder give 4, which is passed on as retryLimit.
                    val totalRequests = sortedSsp.size + if (crackleInAppBid.sspName.isEmpty()) 0 else 1
                    if (count < sortedSsp.size) {
                        // Starts up to batchSize SSPs from position count, and getOrNull skips
                        // positions past the end. With batchSize 2, count 2 and three SSPs, only
                        // position 2 is loaded.
                        for (i in count until adUnitInfo.batchSize + count) {
                            sortedSsp.getOrNull(i)?.let {
                                loadSsp(
                                    it.ssp, context, adFormat,
                                    adUnitInfo, adRequestId, testAd, bid,
                                    notify, isFirstAdRequest, onAdLoadCompleted,
                                    refreshAd, i, sortedSsp.size, totalRequests, it.floorPrice,
                                    crackleInAppBid, bidEnabled, sspSequenceKey, retryCount, null
                                )
                            }
                        }
                    } else {
                        // Once the list is used up, an active in-app bidder is tried at its price
                        // if it is still a candidate; otherwise the request falls back.
                        if (crackleInAppBid.isActive) {
                            supportedSSp.find { it.key == crackleInAppBid.sspName }?.value
                                ?.let { ssp ->
                                    loadSsp(
                                        ssp, context, adFormat,
                                        adUnitInfo, adRequestId, testAd, bid,
                                        notify, isFirstAdRequest, onAdLoadCompleted,
                                        refreshAd, count, sortedSsp.size, totalRequests,
                                        crackleInAppBid.price, crackleInAppBid,
                                        bidEnabled, sspSequenceKey, retryCount, null
                                    )
                                }
                        } else {
                            loadWithFallback(
                                context, adFormat,
                                adUnitInfo, adRequestId, testAd, bid, notify,
                                isFirstAdRequest, onAdLoadCompleted,
                                refreshAd, count, sortedSsp.size, totalRequests,
                                crackleInAppBid, bidEnabled, "", retryCount, null
                            )
                        }
                    }
                } else {
                    // No candidates: the first time (index 0) it waits 200 ms and tries again with
                    // index 1, and a second empty result falls back.
                    if (index < 1) {
                        SdkExecutors.runBackgroundTaskWithDelay({
                            retryWithNextIndex(
                                context, adFormat, adUnitInfo, adRequestId,
                                testAd, bid, notify, isFirstAdRequest, onAdLoadCompleted,
                                refreshAd, index, count, crackleInAppBid, bidEnabled, adsError, retryCount
                            )
                        }, 200L)
                    } else {
                        loadWithFallback(
                            context, adFormat, adUnitInfo, adRequestId,
                            testAd, bid, notify, isFirstAdRequest, onAdLoadCompleted,
                            refreshAd, count, 0, 0, crackleInAppBid, bidEnabled, "", retryCount, null
                        )
                    }
                }
            } catch (ex: Throwable) {
                ErrorLogger.logError(
                    ex.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "2"
                )
                if (notify) onAdLoadCompleted()
            }
        }

        // Sends the banner request to one SSP and records it. The server timeout is the
        // sspTimeouts entry at this SSP's position in sspOrder, or 0 when there is none. Bidding
        // SSPs get three quarters of it, so 4000 becomes 3000. The SSP receives the possibly
        // simplified formats, while the handle keeps the originals.
        private fun loadBannerFromSsp(
            adUnitInfo: AdUnitInfo,
            ssp: SSP,
            context: Context,
            isFirstAdRequest: AtomicBoolean,
            adFormat: List<AdFormat>,
            adRequestId: String,
            testAd: Boolean,
            bid: Double,
            notify: Boolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            count: Int,
            retryLimit: Int,
            bidEnabled: Boolean,
            sspSequence: String,
            retryCount: Int,
            placement: AdPlacement?,
            requestKey: String,
            bidValue: Double,
            crackleInAppBid: AdResult,
            sspList: List<String>,
            isNewSspCall: Boolean
        ) {
            try {
                val sspIndex = adUnitInfo.sspOrder.indexOf(ssp.name)
                var sserverTimeOut = if (sspIndex >= 0 && sspIndex < adUnitInfo.sspTimeouts.size) {
                    adUnitInfo.sspTimeouts[sspIndex].toLong()
                } else {
                    0L
                }

                // Collapsible positions are only kept for the first request when the ad unit allows it
                val adFormatToUse = if (isFirstAdRequest.get() && adUnitInfo.collapsibleAllowed) {
                    adFormat
                } else {
                    // Rebuilding B and LB with default arguments, and AB with only width and type,
                    // drops any collapsible position.
                    adFormat.map { format ->
                        when (format) {
                            is AdFormat.B -> AdFormat.B()
                            is AdFormat.LB -> AdFormat.LB()
                            is AdFormat.AB -> AdFormat.AB(
                                format.w,
                                format.t
                            )

                            else -> format
                        }
                    }
                }
                // Built before the SSP call, so the timeout is already scheduled when the SSP
                // starts.
                val loadRequestHandle = createLoadHandle(
                    ssp.name,
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    testAd,
                    bid,
                    notify,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    index,
                    count,
                    retryLimit,
                    crackleInAppBid,
                    bidEnabled,
                    sspSequence,
                    retryCount,
                    System.currentTimeMillis(),
                    placement
                )

                // Bid data for the SSP: the in-app bid's payload, or the placement's fields in a
                // fixed order.
                val bidModel = if (placement == null) {
                    crackleInAppBid.payload
                } else {
                    listOf(
                        placement.adUnitId,
                        placement.ssp,
                        placement.priority,
                        placement.adFormat,
                        placement.adUnit,
                        placement.adState
                    )
                }
                // During cooldown the add-on share is bidValue × (1 − threshold) / (1 − maxRatio),
                // where the threshold is the SSP's own setting or defaultRatio. For example,
                // bidValue 1.0, threshold 0.2 and maxRatio 0.5 give 0.8 / 0.5 = 1.6.
                val addOnAdUnits = if (ssp.isAddOnAdUnitIdSupported(adFormat[0])) {
                    val sspShare = if (adUnitInfo.isCooldownActive()) {
                        val addOn = adUnitInfo.settings.find { it.name == ssp.name }?.threshold ?: adUnitInfo.defaultRatio
                        val trafficAllocation =
                            1 - addOn
                        val floorPrice = 1 - adUnitInfo.maxRatio
                        (bidValue * trafficAllocation) / floorPrice
                    } else {
                        bidValue
                    }
                    adUnitInfo.getAddOnAdUnits(context, ssp, sspShare)
                } else {
                    emptyMap()
                }

                // The impression and revenue callbacks tie tracking to this ad unit and SSP.
                ssp.loadBannerAd(
                    context,
                    requestKey,
                    adFormatToUse,
                    loadRequestHandle,
                    { SdkStore.trackImpression(adUnitInfo.adUnitId, placement, context, ssp.name) },
                    { revenue: Double -> SdkStore.trackRevenue(revenue, adUnitInfo.adUnitId, ssp.name) },
                    bidValue,
                    bidModel,
                    addOnAdUnits,
                    adUnitInfo.loadTimeout,
                    adUnitInfo.bidTimeout,
                    AdCacheManager.buildAdRequestBundle(
                        context,
                        ssp,
                        requestKey,
                        bid,
                        sspSequence,
                        notify,
                        sspList
                    ),
                    adUnitInfo.placementType,
                    if (ssp.isBidSupported()) (sserverTimeOut * 0.75).toLong() else sserverTimeOut,
                    AdCacheLookup.isNormalBannerEnabled(
                        ssp.name,
                        adUnitInfo
                    ),
                    adUnitInfo.adUnitId,
                    adRequestId,
                    false,
                    testAd
                )

                // Frequency is recorded and the load tracked only after loadBannerAd returns
                // without throwing.
                if (isNewSspCall) FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, notify)
            } catch (ex: Throwable) {
                ErrorLogger.logError(
                    ex.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "3F"
                )
                if (notify) {
                    onAdLoadCompleted()
                }
            }
        }
    }

    /**
     * Every constructor initialises the SDK with an empty callback before the view is used.
     */
    constructor(context: Context) : super(context) {
        initSdk()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSdk()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initSdk()
    }

    /**
     * Posts teardown to the main thread because it removes child views. Calls after the first do
     * nothing.
     */
    fun destroy() {
        SdkExecutors.runOnMainThread { releaseView(this) }
    }

    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    /**
     * Appends formats to those already set rather than replacing them. Each call's batch is sorted
     * by the index of its label in formatPriority. Labels outside that list get -1 and come first,
     * ahead of leaderboard, adaptive and custom, which follow in that order. The stable sort keeps
     * the given order among equal keys.
     */
    fun setAdSizes(vararg adSizes: AdSize) {
        val formatPriority = listOf(
            AdFormat.LeB.label,
            AdFormat.AB(0, "").label,
            AdFormat.CB(0, 0).label
        )
        // Convert and sort by priority
        adFormats.addAll(
            adSizes.map { adSize ->
                when (adSize) {
                    AdSize.BANNER -> AdFormat.B()
                    is AdSize.BANNER.CollapsibleBanner -> AdFormat.B(adSize.position)
                    AdSize.LARGE -> AdFormat.LB()
                    is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LB(adSize.position)
                    AdSize.RECTANGLE -> AdFormat.RB
                    AdSize.LEADERBOARD -> AdFormat.LeB
                    is AdSize.InlineAdaptive -> AdFormat.AB(adSize.width, "inline")
                    is AdSize.AnchoredAdaptive -> AdFormat.AB(
                        adSize.width,
                        "anchored"
                    )

                    is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(
                        adSize.width,
                        "anchored",
                        adSize.position
                    )

                    is AdSize.LargeAnchoredAdaptive -> AdFormat.AB(
                        adSize.width,
                        "large_anchored"
                    )

                    is AdSize.LargeAnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(
                        adSize.width,
                        "large_anchored",
                        adSize.position
                    )

                    is AdSize.CUSTOM -> when {
                        // CUSTOM sizes that match a standard banner map to that format, so 320x100
                        // becomes LB. Any other size, such as 300x600, becomes CB with its width
                        // and height.
                        adSize.width == 320 && adSize.height == 50 -> AdFormat.B()
                        adSize.width == 320 && (adSize.height == 90 || adSize.height == 100) -> AdFormat.LB()
                        adSize.width == 300 && adSize.height == 250 -> AdFormat.RB
                        adSize.width == 728 && adSize.height == 90 -> AdFormat.LeB
                        else -> AdFormat.CB(adSize.width, adSize.height)
                    }
                }
            }.sortedWith(compareBy { formatPriority.indexOf(it.label) })
        )
    }

    /**
     * Loads an ad for the configured unit, with checks in this order. A blocked Android version,
     * or a floor already stored for the current bidPrice, reports no fill on the main thread. A
     * destroyed view returns silently. An empty format list throws IllegalArgumentException. The
     * view is then registered with AdViewRegistry, and the ad unit is looked up by primary format
     * and adUnitId.
     */
    fun loadAd() {
        if (AdRefreshGate.isBlockedAndroidVersion()) {
            SdkExecutors.runOnMainThread { notifyListenersNoFillOnLoad(this) }
            return
        }
        if (isAdDestroyed.get()) {
            return
        }
        if (FloorPriceStore.containsRate(AdFormat.B().label, bidPrice)) {
            SdkExecutors.runOnMainThread { notifyListenersNoFill(this) }
            return
        }
        if (adFormats.isEmpty()) {
            throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt).toString())
        }
        AdViewRegistry.addActivityAdView(this)
        val adUnit = AdCacheManager.findAdUnitByFormat(adFormats[0], adUnitId)
        try {
            // adaptiveWidth -1 leaves the formats as they are, 0 inserts an adaptive format at
            // full screen width, and any other value inserts that fixed width; the insertion goes
            // at index 0 so it becomes the primary format, once: a later load keeps it.
            if (adUnit.adaptiveWidth == -1 || adFormats[0] is AdFormat.AB) {
                // no adaptive size requested, or already inserted
            } else if (adUnit.adaptiveWidth == 0) {
                val adWidth = AdCacheManager.getFullScreenWidthDp(context)
                adFormats.add(
                    0,
                    (AdFormat.AB(
                        adWidth,
                        when (adFormats[0]) {
                            is AdFormat.RB -> "inline"
                            is AdFormat.LB -> "large_anchored"
                            else -> "anchored"
                        }
                    ))
                )
            } else {
                val adWidth = adUnit.adaptiveWidth
                adFormats.add(
                    0,
                    (AdFormat.AB(
                        adWidth,
                        when (adFormats[0]) {
                            is AdFormat.RB -> "inline"
                            is AdFormat.LB -> "large_anchored"
                            else -> "anchored"
                        }
                    ))
                )
            }
        } catch (_: Throwable) {
            // ignore
        }
        // The current time in milliseconds, raised past the last id handed out, serves as the
        // request id; KeyCheck and AdReturnTracker use it to tie responses together.
        requestAd(
            AdCacheManager.timestampString(),
            adUnit
        )
        // Recorded after requestAd returns, by which time a cached ad may already have been posted
        // for display.
        SdkStore.trackLaunchTime(adUnit.adUnitId)
    }

    /**
     * cancel(false) lets a refresh that is already running finish.
     */
    fun pauseAutoRefresh() {
        try {
            refreshTask?.cancel(false)
        } catch (ex: Throwable) {
            ErrorLogger.logError(
                ex.stackTraceToString(),
                "PAUSE_REFRESH_AD_EXCEPTION"
            )
        }
    }

    /**
     * Stores the price plus 0.01, so 1.25 becomes 1.26. This becomes the floor for cache lookups
     * and loads, and it is what sendWinNotice reports.
     */
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * An ad that is missing or whose expiryTime has passed is released first, so the notice
     * carries null. When formats are set, the notice goes out for the primary format, and then the
     * whole view is destroyed through destroy.
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // A null ad gives expiry 0, so it counts as expired.
        if ((ad?.expiryTime ?: 0L) <= System.currentTimeMillis()) {
            destroyCurrentAd()
            ad = null
        }
        if (adFormats.isNotEmpty()) {
            BidNoticeTracker.sendLossNotice(
                adFormats[0],
                adUnitId,
                winBidPrice,
                ad
            )
            ad = null
            destroy()
        }
    }

    /**
     * Needs at least one format set; reports the stored bidPrice with the current ad.
     */
    fun sendWinNotice() {
        BidNoticeTracker.sendWinNotice(
            adFormats[0],
            adUnitId,
            bidPrice,
            ad
        )
    }

    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        this.adListener = crackleAdViewAdListener
    }

    fun setListener(crackleNewAdViewAdListener: CrackleNewAdViewAdListener) {
        this.newAdListener = crackleNewAdViewAdListener
    }

    /**
     * Records the floor for the banner label in FloorPriceStore and uses it as bidPrice, without
     * the 0.01 that sendBidPrice adds.
     */
    fun sfp(floorPrice: Double) {
        FloorPriceStore.addRate(AdFormat.B().label, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * Schedules one refresh tick after refreshInterval seconds, so 30 gives 30000 ms. An interval
     * of 0 turns refresh off, and an empty format list does nothing.
     */
    fun startAutoRefresh() {
        try {
            if (adFormats.isEmpty()) return
            // check if auto-refresh is already applied on the view a part of activity
            if (AdViewRegistry.hasActivityAdView(this)) {
                return
            }
            // check if auto-refresh is enabled or not
            val refreshInterval =
                AdCacheManager.findAdUnitByFormat(adFormats[0], adUnitId).refreshInterval
            if (refreshInterval == 0) return
            // Cancels any pending tick, so repeated calls leave a single one scheduled.
            pauseAutoRefresh()
            val delay = refreshInterval * 1000L
            refreshTask = SdkExecutors.scheduler.schedule(Runnable {
                loadAndScheduleRefresh(this)
            }, delay, TimeUnit.MILLISECONDS)
        } catch (ex: Throwable) {
            ErrorLogger.logError(
                ex.stackTraceToString(),
                "AD_VIEW_REFRESH_AD_EXCEPTION"
            )
        }
    }

    /**
     * These overloads fill in LostToHigherBid and a win price of 0.0 where the caller gives none.
     */
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    /**
     * Serves an ad for one request id, from the cache if it can, otherwise by starting a notifying
     * load whose completion calls this method again with the same id.
     */
    internal fun requestAd(
        adRequestId: String,
        adUnit: AdUnitInfo
    ) {
        if (isAdDestroyed.get()) return
        if (adFormats.isEmpty()) return
        try {
            // A background floor applies only when the config enables it, the unit is a background
            // unit and no bid price was set. It is (1 − backgroundDiscount) × the unit's stats
            // ratio, so 0.2 and 1.5 give 1.2; without a stats record it is 0.
            val withoutBidding = AdCacheManager.config.backgroundEnabled &&
                    adUnit.isBackground &&
                    bidPrice == 0.0

            val withoutBiddingPrice = if (withoutBidding) {
                val floorPriceAsPerTrafficFactor =
                    AdCacheManager.statsConfig.records.find { it.adUnitId == adUnit.adUnitId }?.ratio ?: 0.0
                (1 - (adUnit.backgroundDiscount)) * floorPriceAsPerTrafficFactor
            } else {
                0.0
            }

            // The higher of the two floors is used: bidPrice 0 with a background floor of 1.2
            // searches at 1.2.
            val inserterBid = max(bidPrice, withoutBiddingPrice)
            var cacheAd = AdCacheLookup.getBannerAdFromCache(
                adUnit, inserterBid, AdFormat.B(), adFormats[0]
            )
            // Once KeyCheck reports the id as requested, a call with no bid price searches the
            // cache again at floor 0.0.
            if (bidPrice == 0.0 && cacheAd == null && KeyCheck.isAdRequested(adRequestId)) {
                cacheAd = AdCacheLookup.getBannerAdFromCache(
                    adUnit, 0.0, AdFormat.B(), adFormats[0]
                )
            }

            val currentAd = cacheAd
            if (currentAd != null) {
                // checkAndMarkAdReturned keeps one request id from being shown or reported twice.
                if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) return
                SdkExecutors.runOnMainThread {
                    applyLoadedAd(this, currentAd)
                }
                // After serving from cache, a unit that is not cached is refilled by a background
                // load that has its own id and does not notify.
                if (AdCacheManager.isAdUnitNotCached(adUnit)) {
                    loadAdWithDefaults(
                        context,
                        adFormats.toList(),
                        adUnit,
                        System.currentTimeMillis().toString(),
                        testAdEnabled.get(),
                        bidPrice
                    )
                }
            } else {
                // When checkAndMarkRequested returns true, the request ends with a no-fill report
                // unless something was already returned for the id. Otherwise a notifying load
                // starts, with firstAdRequest as its first-request flag and this method as its
                // completion.
                if (KeyCheck.checkAndMarkRequested(adRequestId)) {
                    if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) return
                    SdkExecutors.runOnMainThread { notifyListenersNoFillOnRefresh(this) }
                    return
                }
                loadAdWithDefaults(
                    context,
                    adFormats.toList(),
                    adUnit,
                    adRequestId,
                    testAdEnabled.get(),
                    bidPrice,
                    true,
                    firstAdRequest,
                    { requestAd(adRequestId, adUnit) },
                    {}
                )
            }
        } catch (ex: Throwable) {
            ErrorLogger.logError(ex.stackTraceToString(), "LOAD_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * Releases the current ad and clears the view. An unexpired ad with a request id and a
     * cacheMode other than 0 or 1 is moved from cachedAds to expiringAds, and its view is only
     * removed, not destroyed. Any other ad, including one not found in cachedAds, has the last
     * element of its ad list destroyed by its SSP, and the attribution is removed.
     */
    internal fun destroyCurrentAd() {
        try {
            ad?.let { adContent ->
                val isNormalBannerAd = adContent.adUnitInfo.cacheMode != 0 && adContent.adUnitInfo.cacheMode != 1
                val hasExpiryTime = adContent.adRequestId.isNotEmpty() && adContent.expiryTime > System.currentTimeMillis()

                if (isNormalBannerAd && hasExpiryTime) {
                    AdCacheManager.cachedAds.find { it.adRequestId == adContent.adRequestId }?.let { timedAd ->
                        AdCacheManager.cachedAds.remove(timedAd)
                        AdCacheManager.expiringAds.apply {
                            add(timedAd)
                            // Sorted only when there is more than one entry, earliest expiryTime
                            // first.
                            if (size > 1) sortWith(compareBy { it.expiryTime })
                        }
                        ad = null
                        removeAllViews()
                        return
                    }
                }

                val ssp = AdCacheManager.sspByName[adContent.ssp]
                (adContent.ad as? List<*>)?.lastOrNull()?.let { view ->
                    ssp?.destroyBannerAd(view)
                    removeAdAttribution()
                }
            }
            ad = null
            removeAllViews()
        } catch (ex: Throwable) {
            ErrorLogger.logError(ex.stackTraceToString(), "DESTROY_AD_VIEW_EXCEPTION")
        }
    }

    internal fun addCachedAdView(cacheAd: CacheAd) {
        // Replaces the children with the first element of the ad's list. That element is detached
        // from any previous parent first, because Android throws when a view that still has a
        // parent is added. Attribution is added only when both the SDK config and the SSP enable
        // it.
        try {
            removeAllViews()
            val view: View =
                ((cacheAd.ad as? List<*>)?.firstOrNull() as? ViewGroup)
                    .let { firstElement ->
                        if (firstElement != null) {
                            (firstElement.parent as? ViewGroup)?.removeView(firstElement)

                            val isAdAttributionEnable = if (AdCacheManager.config.adAttributionEnabled) {
                                AdCacheManager.sspByName[cacheAd.ssp]?.isAdAttributionEnabled() == true
                            } else {
                                false
                            }
                            if (isAdAttributionEnable) addAdAttribution(context, cacheAd.ssp)

                            val params = (firstElement.layoutParams as? FrameLayout.LayoutParams)
                                ?: FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                                )
                            // The ad is centred, keeping the ad view's existing FrameLayout params
                            // when there are any.
                            params.gravity = Gravity.CENTER
                            firstElement.layoutParams = params

                            firstElement
                        } else {
                            // When the first element is not a ViewGroup, the fields involved are
                            // logged and an empty FrameLayout is added in its place.
                            ErrorLogger.logError(
                                StringBuilder().apply {
                                    append("Returned empty view ")
                                    append("ad = ").append("$ad").append(", ")
                                    append("ad?.ad = ")
                                        .append("${ad?.ad?.toString()}").append(", ")
                                    append("ad?.ssp = ").append("${ad?.ssp}").append(", ")
                                    append("ad?.ad as? List<*> = ")
                                        .append("${(ad?.ad as? List<*>)}").append(", ")
                                    append("firstOrNull() = ")
                                        .append("${(ad?.ad as? List<*>)?.firstOrNull()}").append(", ")
                                    append("firstOrNull() is ViewGroup = ")
                                        .append("${((ad?.ad as? List<*>)?.firstOrNull()) is ViewGroup}").append(
                                            ", "
                                        )
                                    append("isAdDestroyed = ").append("$isAdDestroyed").append(", ")
                                }.toString(),
                                "GET_VIEW_EXCEPTION"
                            )
                            FrameLayout(context)
                        }
                    }

            // Registers one listener for this ad's request id: the new-style listener when set,
            // otherwise the old one, never both.
            newAdListener?.let {
                AdCacheManager.adListeners.add(
                    AdReturnedListener(
                        cacheAd.adRequestId,
                        null,
                        it
                    )
                )
            } ?: run {
                adListener?.let {
                    AdCacheManager.adListeners.add(
                        AdReturnedListener(
                            cacheAd.adRequestId,
                            it,
                            null
                        )
                    )
                }
            }

            addView(view)
        } catch (ex: Throwable) {
            ErrorLogger.logError(ex.stackTraceToString(), "ADD_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * Called from every constructor.
     */
    private fun initSdk() {
        CrackleSdk.initialize(context) { }
    }
}
