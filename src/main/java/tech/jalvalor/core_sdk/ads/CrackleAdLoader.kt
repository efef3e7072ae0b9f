/*
 * Loads a native ad or an ad view for one ad unit, serving it from AdCacheManager's shared cache
 * when an entry meets the loader's required price and otherwise starting a network load whose
 * completion re-runs the cache lookup under the same request id. The companion object holds the
 * network pipeline that every loader shares: startLoad and startFormatLoad pass through
 * AdUnitLoader.checkAdFrequency, loadNative and loadUnified pick and rank eligible SSPs, and the
 * FromSsp and request methods send one request per SSP. Rounds run either as a waterfall when
 * batchSize is 1, moved on by timeouts, or as parallel batches. RequestCounter counts finished
 * SSPs per request id, and the finish methods end a round, may schedule a retry load and complete
 * a waiting loader. Results reach listeners on the main thread, and the instance keeps only the
 * last served ad and its view until destroy or a loss notice.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdCacheLookup
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdReturnedListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRefreshGate
import tech.jalvalor.core_sdk.core.AdReturnTracker
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.getSspsByLoad
import tech.jalvalor.core_sdk.core.BidNoticeTracker
import tech.jalvalor.core_sdk.core.BidAuction
import tech.jalvalor.core_sdk.core.isActive
import tech.jalvalor.core_sdk.core.withoutSsp
import tech.jalvalor.core_sdk.core.CacheAd
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.FloorPriceStore
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.KeyCheck
import tech.jalvalor.core_sdk.core.SspBidSorter
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.FreqCapTracker
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.SspFloorPrice
import tech.jalvalor.core_sdk.core.AdUnitHelper
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.items
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * One loader per Builder call. adFormats is the Builder's own list, and loadAd may insert into it.
 * An adViewCallback selects the unified path and its absence selects the native path. Instance
 * state is touched from the calling thread and from main-thread tasks without locks; only
 * destroyed and testAdEnabled are atomic.
 */
class CrackleAdLoader(
    private val context: Context,
    private val adFormats: ArrayList<AdFormat>,
    private val adUnitId: String,
    private val nativeCallback: ((CrackleNativeAd) -> Unit)?,
    private val adViewCallback: ((CrackleAdView) -> Unit)?,
    private val adViewListener: CrackleAdViewAdListener?,
    private val newAdViewListener: CrackleNewAdViewAdListener?
) {
    /**
     * Set once by destroy. loadAd and both internal load methods return early once it is set,
     * including the re-entry triggered by a finished network load.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * The ad last handed to the callbacks. Win and loss notices report it, and releaseCachedAd
     * either returns it to the shared pool or destroys it.
     */
    private var cachedAd: CacheAd? = null
    /**
     * Set only in notifyAdLoadedWithView, for ads that are not CrackleNativeAd. releaseCachedAd
     * uses it to destroy the view's current ad.
     */
    private var adView: CrackleAdView? = null
    /**
     * Minimum price passed to the cache lookups and to every load. A value of 0.0 enables the
     * background floor and the second lookup at price 0.0 in the internal load methods.
     */
    private var bidPrice = 0.0
    /**
     * Read through isTestAd when a network load starts. It decides which SSPs loadNative and
     * loadUnified consider eligible.
     */
    private val testAdEnabled = AtomicBoolean(false)

    /**
     * The stored price is the competing bid plus 0.01; for example 1.50 becomes 1.51. Later cache
     * lookups therefore ask for strictly more than the bid passed in.
     */
    fun sendBidPrice(bidPrice: Double) {
        val floorPrice = bidPrice + 0.01
        this.bidPrice = floorPrice
    }

    /**
     * The same price is recorded under AdFormat.U's label and kept as the required price. loadAd
     * checks this label and bidPrice with FloorPriceStore.containsRate before any lookup, for
     * native loaders as well.
     */
    fun sfp(floorPrice: Double) {
        FloorPriceStore.addRate(AdFormat.U().label, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * The notice uses the first format, or AdFormat.N when the list is empty. It also carries the
     * current required price and the ad last served, which is null if nothing was served or it was
     * already released.
     */
    fun sendWinNotice() {
        val format = adFormats.firstOrNull() ?: AdFormat.N
        BidNoticeTracker.sendWinNotice(format, adUnitId, bidPrice, cachedAd)
    }

    /**
     * getAndSet makes the body run only for the first caller, so repeated destroy calls, including
     * the one made by sendLossNotice, do nothing more.
     */
    fun destroy() {
        if (destroyed.getAndSet(true)) return
        releaseCachedAd()
        bidPrice = 0.0
    }

    /**
     * Affects only network loads started after this call, because isTestAd() is read at the moment
     * startLoad or startFormatLoad is invoked.
     */
    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    /**
     * Decides between the unified and native paths, resolves the ad unit and starts the lookup
     * with a fresh timestamp request id. No-fill results are posted to the main thread, and
     * nothing is returned to the caller.
     */
    fun loadAd() {
        if (AdRefreshGate.isBlockedAndroidVersion()) {
            SdkExecutors.runOnMainThread { notifyNoFill(this) }
            return
        }
        // The blocked-version check above runs first, so a destroyed loader can still report no
        // fill on a blocked Android version. In every other case a destroyed loader stays silent.
        if (destroyed.get()) return
        // A required price already recorded under AdFormat.U's label ends the request with no fill
        // before any cache lookup. The label is fixed, so native loaders are gated by it too.
        if (FloorPriceStore.containsRate(AdFormat.U().label, bidPrice)) {
            SdkExecutors.runOnMainThread { notifyNoFillOnMain(this) }
            return
        }
        // Any exception in this block, including one from findAdUnitByFormat, is only logged. The
        // listeners then get neither a load nor a failure callback.
        try {
            // build always supplies a native callback. A loader constructed without one loads
            // nothing and notifies no listener.
            val nativeCb = nativeCallback ?: return
            val viewCb = adViewCallback
            // With an ad view callback, the ad unit is resolved from adFormats[0]; without one, it
            // is resolved from AdFormat.N and the sizes are ignored.
            if (viewCb != null) {
                // Despite its name, this lambda also starts the load. It may prepend an adaptive
                // format, then creates a timestamp request id and calls loadUnifiedAdInternal.
                val parseAdSize = { adUnit: AdUnitInfo ->
                    val adaptiveAdWidth =
                        runCatching {
                            // runCatching turns a failing adaptiveWidth read into null, which
                            // skips the adaptive branch instead of aborting the load.
                            adUnit.adaptiveWidth
                        }.getOrNull()
                    // -1 disables the adaptive size, 0 means full screen width
                    if (adaptiveAdWidth != null && adaptiveAdWidth != -1 && adFormats[0] !is AdFormat.AU) {
                        // If reading the screen width or building the format throws, the list
                        // stays unchanged and the load goes on with the caller's first size.
                        runCatching {
                            // A width of 0 takes the full screen width in dp from AdCacheManager.
                            // Any other accepted value is re-read from the ad unit; for example
                            // 360 stays 360.
                            val width = if (adaptiveAdWidth == 0) {
                                AdCacheManager.getFullScreenWidthDp(context)
                            } else {
                                adUnit.adaptiveWidth
                            }
                            // The adaptive type follows the current primary format: RU maps to
                            // inline, LU maps to large_anchored, and anything else maps to
                            // anchored.
                            val adaptiveType = when (adFormats[0]) {
                                is AdFormat.RU -> "inline"
                                is AdFormat.LU -> "large_anchored"
                                else -> "anchored"
                            }
                            // The adaptive format is inserted at index 0, so it becomes the format
                            // that cache lookups and SSP requests treat as primary. This mutates
                            // the loader's own list, once: a later load finds it there.
                            adFormats.add(0, AdFormat.AU(width, adaptiveType))
                        }
                    }
                    val adRequestId = AdCacheManager.timestampString()
                    loadUnifiedAdInternal(
                        nativeCb,
                        viewCb,
                        adUnit,
                        adRequestId
                    )
                }
                // The ad unit is looked up with adFormats[0] before parseAdSize runs, so it
                // matches the caller's first size, not the adaptive format that may be inserted.
                val adUnit = AdCacheManager.findAdUnitByFormat(adFormats[0], adUnitId)
                parseAdSize(adUnit)
                // Launch time is tracked after loadUnifiedAdInternal returns. By then a cached ad
                // may already be queued for delivery on the main thread.
                SdkStore.trackLaunchTime(adUnit.adUnitId)
            } else {
                // Native loaders always look up the ad unit registered for AdFormat.N under this
                // adUnitId.
                val nativeFormat = AdFormat.N
                val parseAdSize = { adUnit: AdUnitInfo ->
                    val adRequestId = AdCacheManager.timestampString()
                    loadNativeAdInternal(
                        nativeCb,
                        adUnit,
                        adRequestId
                    )
                }
                val adUnit = AdCacheManager.findAdUnitByFormat(nativeFormat, adUnitId)
                parseAdSize(adUnit)
                SdkStore.trackLaunchTime(adUnit.adUnitId)
            }
        } catch (throwable: Throwable) {
            ErrorLogger.logError(throwable.stackTraceToString(), "LOAD_AD_LOADER_EXCEPTION")
        }
    }

    /**
     * The overloads default the reason to LostToHigherBid and the winning price to 0.0.
     */
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    /**
     * First drops a served ad that has expired, so the notice carries null instead of a stale ad.
     * It then reports the loss for the first format, releases what remains and destroys the
     * loader, which can never load again afterwards.
     */
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // The takeIf yields null both when no ad was served and when expiryTime is not later than
        // the current wall-clock milliseconds.
        if (cachedAd?.takeIf { it.expiryTime > System.currentTimeMillis() } == null) {
            releaseCachedAd()
            cachedAd = null
        }
        val format = adFormats.firstOrNull() ?: AdFormat.N
        BidNoticeTracker.sendLossNotice(format, adUnitId, winBidPrice, cachedAd)
        // A still valid ad may go back to AdCacheManager.expiringAds here instead of being
        // destroyed, which lets it be served again.
        releaseCachedAd()
        // destroy's own release then finds cachedAd already null, so it only clears bidPrice.
        destroy()
    }

    private fun isTestAd(): Boolean = testAdEnabled.get()

    /**
     * Serves the native request from cache, reports no fill, or starts a network load. That load's
     * completion calls this method again with the same request id, and the re-entry is how a
     * freshly loaded ad reaches this loader.
     */
    private fun loadNativeAdInternal(
        nativeCb: (CrackleNativeAd) -> Unit,
        adUnitInfo: AdUnitInfo,
        adRequestId: String
    ) {
        // Checked on every pass, so a loader destroyed while its network load runs ignores the
        // completion.
        if (destroyed.get()) return
        try {
            // A background floor applies only when background mode is on, the unit is a background
            // unit and no bid price is set. Example: a stats ratio of 2.0 and a backgroundDiscount
            // of 0.25 give (1 - 0.25) * 2.0 = 1.5. A unit with no stats record gets 0.0.
            val floorPrice =
                if (AdCacheManager.config.backgroundEnabled && adUnitInfo.isBackground && bidPrice == 0.0) {
                    val baseFloor = AdCacheManager.statsConfig.records
                        .firstOrNull { it.adUnitId == adUnitInfo.adUnitId }?.ratio
                        ?: 0.0
                    (1 - adUnitInfo.backgroundDiscount) * baseFloor
                } else {
                    0.0
                }
            // The lookup asks for the larger of the bid price and the background floor. Example: a
            // bid price of 0.0 and a floor of 1.5 ask for 1.5.
            val requiredPrice = max(bidPrice, floorPrice)
            val adFromCache =
                AdCacheLookup.getAdFromCache(adUnitInfo, requiredPrice, AdFormat.N)
                    ?: run {
                        // A second lookup at price 0.0 is made only when no bid price is set and
                        // KeyCheck.isAdRequested reports this request id. A background floor can
                        // therefore be dropped on that pass.
                        if (bidPrice == 0.0 && KeyCheck.isAdRequested(adRequestId)) {
                            AdCacheLookup.getAdFromCache(
                                adUnitInfo,
                                0.0,
                                AdFormat.N
                            )
                        } else null
                    }
            if (adFromCache != null) {
                // When checkAndMarkAdReturned returns true for this id, the request was already
                // answered, so neither the callbacks nor the cache bookkeeping run again.
                if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) return
                // The previous ad is released before the new one is stored, so the loader never
                // holds two served ads.
                releaseCachedAd()
                cachedAd = adFromCache
                // The served entry leaves expiringAds, so the shared pool no longer offers it to
                // other loaders.
                AdCacheManager.expiringAds.remove(adFromCache)
                // For a cacheMode other than 0 and 1 with a non-empty request id, the entry is
                // also kept in cachedAds. releaseCachedAd looks there to move a still valid ad
                // back to expiringAds.
                if (
                    adFromCache.adUnitInfo.cacheMode != 0 &&
                    adFromCache.adUnitInfo.cacheMode != 1 &&
                    adFromCache.adRequestId.isNotEmpty()
                ) {
                    AdCacheManager.cachedAds.add(adFromCache)
                }
                AdUnitLoader.postImpression(adFromCache.adUnitInfo.frequencyCap, adFromCache.adUnitInfo.adUnitId)
                // The listeners and the native callback run later on the main thread, after this
                // method has already returned.
                SdkExecutors.runOnMainThread { notifyAdLoaded(this, adFromCache, nativeCb) }
                // If serving this ad left the unit uncached, a refill starts with a new timestamp
                // id and isLoadAd false. It serves no loader directly and only fills the cache.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo)) {
                    startLoad(
                        context,
                        adUnitInfo,
                        System.currentTimeMillis().toString(),
                        isTestAd(),
                        bidPrice
                    )
                }
            } else if (KeyCheck.checkAndMarkRequested(adRequestId)) {
                // Reached on a cache miss when KeyCheck.checkAndMarkRequested returns true for
                // this id, as on the pass after a completed network load. The request then ends in
                // no fill unless it was already answered.
                if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) return
                SdkExecutors.runOnMainThread { notifyNoFillLater(this) }
            } else {
                // On the first miss for this id, a waited network load starts (isLoadAd true). Its
                // completion lambda re-enters this method, which then reads the cache again.
                startLoad(
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTestAd(),
                    bidPrice,
                    true
                ) {
                    loadNativeAdInternal(
                        nativeCb,
                        adUnitInfo,
                        adRequestId
                    )
                }
            }
        } catch (throwable: Throwable) {
            ErrorLogger.logError(throwable.stackTraceToString(), "LOAD_NATIVE_AD_EXCEPTION")
        }
    }

    /**
     * Same flow as loadNativeAdInternal for ad views. The lookup goes through getBannerAdFromCache
     * with AdFormat.U() and the primary format, and both the refill and the first-miss load go
     * through startFormatLoad with the loader's whole format list.
     */
    private fun loadUnifiedAdInternal(
        nativeCb: (CrackleNativeAd) -> Unit,
        viewCb: (CrackleAdView) -> Unit,
        adUnitInfo: AdUnitInfo,
        adRequestId: String
    ) {
        // An empty list would make adFormats[0] throw below, so the load stops quietly instead.
        if (destroyed.get() || adFormats.isEmpty()) return
        try {
            // Same background floor as the native path, for example 1.5 from a ratio of 2.0 and a
            // discount of 0.25.
            val floorPrice =
                if (AdCacheManager.config.backgroundEnabled && adUnitInfo.isBackground && bidPrice == 0.0) {
                    val baseFloor = AdCacheManager.statsConfig.records
                        .firstOrNull { it.adUnitId == adUnitInfo.adUnitId }?.ratio
                        ?: 0.0
                    (1 - adUnitInfo.backgroundDiscount) * baseFloor
                } else {
                    0.0
                }
            val requiredPrice = max(bidPrice, floorPrice)
            // The primary format passed here may be the adaptive format that loadAd inserted at
            // index 0.
            val adFromCache = AdCacheLookup.getBannerAdFromCache(
                adUnitInfo, requiredPrice, AdFormat.U(), adFormats[0]
            ) ?: run {
                if (bidPrice == 0.0 && KeyCheck.isAdRequested(adRequestId)) {
                    AdCacheLookup.getBannerAdFromCache(
                        adUnitInfo,
                        0.0,
                        AdFormat.U(),
                        adFormats[0]
                    )
                } else null
            }
            if (adFromCache != null) {
                if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) return
                releaseCachedAd()
                cachedAd = adFromCache
                AdCacheManager.expiringAds.remove(adFromCache)
                if (
                    adFromCache.adUnitInfo.cacheMode != 0 &&
                    adFromCache.adUnitInfo.cacheMode != 1 &&
                    adFromCache.adRequestId.isNotEmpty()
                ) {
                    AdCacheManager.cachedAds.add(adFromCache)
                }
                AdUnitLoader.postImpression(adFromCache.adUnitInfo.frequencyCap, adFromCache.adUnitInfo.adUnitId)
                // notifyAdLoadedWithView builds a CrackleAdView for an ad that is not a
                // CrackleNativeAd and records it on the loader, so releaseCachedAd can later
                // destroy its ad.
                SdkExecutors.runOnMainThread {
                    notifyAdLoadedWithView(this, adFromCache, nativeCb, viewCb)
                }
                // The refill uses the same format list, including any inserted adaptive format,
                // with a new timestamp id and isLoadAd false.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo)) {
                    startFormatLoad(
                        context,
                        adFormats,
                        adUnitInfo,
                        System.currentTimeMillis().toString(),
                        isTestAd(),
                        bidPrice
                    )
                }
            } else if (KeyCheck.checkAndMarkRequested(adRequestId)) {
                // A second miss for this id after a completed load ends with a no-fill notice
                // posted to the main thread.
                if (AdReturnTracker.checkAndMarkAdReturned(adRequestId)) return
                SdkExecutors.runOnMainThread { notifyNoFillDeferred(this) }
            } else {
                // The completion lambda re-enters with the same request id and arguments, so the
                // second pass reads the cache the load has just filled.
                startFormatLoad(
                    context,
                    adFormats,
                    adUnitInfo,
                    adRequestId,
                    isTestAd(),
                    bidPrice,
                    true
                ) {
                    loadUnifiedAdInternal(nativeCb, viewCb, adUnitInfo, adRequestId)
                }
            }
        } catch (throwable: Throwable) {
            ErrorLogger.logError(throwable.stackTraceToString(), "LOAD_UNIFIED_AD_EXCEPTION")
        }
    }

    /**
     * Either hands a still valid served ad back to the shared pool or destroys it. Both normal
     * paths leave cachedAd and adView null; an exception only gets logged.
     */
    private fun releaseCachedAd() {
        try {
            cachedAd?.let { ad ->
                // A still valid ad goes back to the shared pool instead of being destroyed
                if (ad.adUnitInfo.cacheMode != 0 &&
                    ad.adUnitInfo.cacheMode != 1 &&
                    ad.adRequestId.isNotEmpty() &&
                    ad.expiryTime > System.currentTimeMillis()
                ) {
                    // The ad returns to the pool only while cachedAds still holds an entry with
                    // the same request id. Otherwise it falls through and is destroyed. The match
                    // is by request id, and the entry found is the one moved.
                    val cached = AdCacheManager.cachedAds.firstOrNull { it.adRequestId == ad.adRequestId }
                    if (cached != null) {
                        AdCacheManager.cachedAds.remove(cached)
                        // expiringAds is kept sorted by ascending expiryTime, so the entry
                        // expiring soonest comes first. The sort is skipped when the list has a
                        // single element.
                        val expiringAds = AdCacheManager.expiringAds
                        expiringAds.add(cached)
                        if (expiringAds.size > 1) {
                            expiringAds.sortWith(compareBy<CacheAd> { it.expiryTime })
                        }
                        // The view is dropped without destroying its ad, because that ad is now
                        // available to other loaders from the pool.
                        cachedAd = null
                        adView = null
                        return
                    }
                }
                // A native ad is destroyed through the SSP that produced it, looked up by name in
                // sspByName. If that name is not registered, nothing is destroyed.
                if (ad.ad is CrackleNativeAd) {
                    AdCacheManager.sspByName[ad.ssp]?.destroyNativeAd(ad.ad as CrackleNativeAd)
                } else {
                    // Any other ad is destroyed through the view built for it. Without a view,
                    // adView is null and nothing is called.
                    adView?.destroyCurrentAd()
                }
            }
            cachedAd = null
            adView = null
        } catch (throwable: Throwable) {
            ErrorLogger.logError(throwable.stackTraceToString(), "DESTROY_AD_LOADER_EXCEPTION")
        }
    }

    /**
     * Holds the network pipeline shared by all loaders and the main-thread helpers that report
     * results to one loader's listeners.
     */
    companion object AdLoadHelper {
        /**
         * These flags are shared by every loader and are handed to
         * `AdUnitLoader.checkAdFrequency`, one for native loads and one for unified loads.
         */
        val isLoadInFlight = AtomicBoolean(false)
        val isUnifiedLoadInFlight = AtomicBoolean(false)

        /**
         * notifyNoFill, notifyNoFillOnMain, notifyNoFillLater and notifyNoFillDeferred have
         * identical bodies. Each gives AdErrors.noFill to whichever of the two listener kinds is
         * set.
         */
        private fun notifyNoFill(loader: CrackleAdLoader) {
            loader.adViewListener?.onAdFailedToLoad(AdErrors.noFill)
            loader.newAdViewListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyNoFillOnMain(loader: CrackleAdLoader) {
            loader.adViewListener?.onAdFailedToLoad(AdErrors.noFill)
            loader.newAdViewListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyNoFillLater(loader: CrackleAdLoader) {
            loader.adViewListener?.onAdFailedToLoad(AdErrors.noFill)
            loader.newAdViewListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyNoFillDeferred(loader: CrackleAdLoader) {
            loader.adViewListener?.onAdFailedToLoad(AdErrors.noFill)
            loader.newAdViewListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        /**
         * Reports the load to both listener kinds, registers one listener for later returned-ad
         * events keyed by the entry's request id, then hands the ad to the native callback.
         */
        private fun notifyAdLoaded(
            loader: CrackleAdLoader,
            cacheAd: CacheAd,
            nativeCb: (CrackleNativeAd) -> Unit
        ) {
            // When AdCacheManager.config.z is true, the value comes from
            // SspBidSorter.getCacheAdEcpm with the loader's bid price; otherwise 0.0 is reported.
            loader.adViewListener?.onAdLoaded(
                if (AdCacheManager.config.z) {
                    SspBidSorter.getCacheAdEcpm(cacheAd, loader.bidPrice)
                } else {
                    0.0
                }
            )
            // CrackleAd carries the same value together with the served ad's width and height.
            loader.newAdViewListener?.onAdLoaded(
                CrackleAd(
                    if (AdCacheManager.config.z) {
                        SspBidSorter.getCacheAdEcpm(cacheAd, loader.bidPrice)
                    } else {
                        0.0
                    },
                    cacheAd.crackleAd.width,
                    cacheAd.crackleAd.height
                )
            )
            // Only one AdReturnedListener is registered. When both listener kinds are set, the new
            // kind is used and the older one gets no returned-ad events.
            loader.newAdViewListener?.let { adViewListener ->
                AdCacheManager.adListeners.add(
                    AdReturnedListener(cacheAd.adRequestId, crackleNewAdViewAdListener = adViewListener)
                )
            } ?: run {
                loader.adViewListener?.let { adViewListener ->
                    AdCacheManager.adListeners.add(
                        AdReturnedListener(
                            cacheAd.adRequestId,
                            crackleAdViewAdListener = adViewListener
                        )
                    )
                }
            }
            // The callback runs last, after both listeners have been told and the returned-ad
            // listener registered.
            nativeCb(cacheAd.ad as CrackleNativeAd)
        }

        /**
         * Reports and registers exactly as notifyAdLoaded does, then routes the ad by its runtime
         * type: native ads go to the native callback, and anything else is put into a new view.
         */
        private fun notifyAdLoadedWithView(
            loader: CrackleAdLoader,
            cacheAd: CacheAd,
            nativeCb: (CrackleNativeAd) -> Unit,
            viewCb: (CrackleAdView) -> Unit
        ) {
            loader.adViewListener?.onAdLoaded(
                if (AdCacheManager.config.z) {
                    SspBidSorter.getCacheAdEcpm(cacheAd, loader.bidPrice)
                } else {
                    0.0
                }
            )
            loader.newAdViewListener?.onAdLoaded(
                CrackleAd(
                    if (AdCacheManager.config.z) {
                        SspBidSorter.getCacheAdEcpm(cacheAd, loader.bidPrice)
                    } else {
                        0.0
                    },
                    cacheAd.crackleAd.width,
                    cacheAd.crackleAd.height
                )
            )
            loader.newAdViewListener?.let { adViewListener ->
                AdCacheManager.adListeners.add(
                    AdReturnedListener(cacheAd.adRequestId, crackleNewAdViewAdListener = adViewListener)
                )
            } ?: run {
                loader.adViewListener?.let { adViewListener ->
                    AdCacheManager.adListeners.add(
                        AdReturnedListener(
                            cacheAd.adRequestId,
                            crackleAdViewAdListener = adViewListener
                        )
                    )
                }
            }
            val ad = cacheAd.ad
            if (ad is CrackleNativeAd) {
                nativeCb(ad)
            } else {
                // The view is built on the main thread, filled from the cache entry and given to
                // the callback. It is recorded on the loader only afterwards, for later release.
                val adView = CrackleAdView(loader.context)
                adView.ad = cacheAd
                adView.addCachedAdView(cacheAd)
                viewCb(adView)
                loader.adView = adView
            }
        }

        /**
         * Starts a native network load by handing two action objects to
         * AdUnitLoader.checkAdFrequency together with the shared isLoadInFlight flag. isLoadAd
         * marks a load that a loader waits on, and for such a load onAdLoadCompleted must
         * eventually run. The companion's catch blocks call it when isLoadAd is set.
         */
        fun startLoad(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            isTestAd: Boolean = false,
            bidPrice: Double = 0.0,
            isLoadAd: Boolean = false,
            retryCount: Int = 0,
            onAdLoadCompleted: () -> Unit = {}
        ) {
            try {
                AdUnitLoader.checkAdFrequency(
                    adUnitInfo,
                    isLoadAd,
                    isLoadInFlight,
                    onAdLoadCompleted,
                    RewardedAdRetryAction(context, adUnitInfo, isTestAd, bidPrice, retryCount),
                    AdLoadRetryAction(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        bidPrice,
                        isLoadAd,
                        onAdLoadCompleted,
                        retryCount
                    )
                )
                // The request is counted even when `AdUnitLoader.checkAdFrequency` only schedules or
                // skips work.
                SdkStore.trackRequest(adUnitInfo.adUnitId)
            } catch (throwable: Throwable) {
                // Completing a waited load after a failure lets its loader re-enter and reach the
                // no-fill branch instead of waiting forever.
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "1")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Moves a waterfall on when an SSP timed out or could not be requested. Checked in order:
         * for a waited load, an active in-app bid from another SSP is tried at once; otherwise,
         * the next waterfall position is loaded; at the last position, that bid is tried instead.
         * When no branch applies, this call does nothing.
         */
        fun onNativeSspTimeout(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int
        ) {
            try {
                // isAdStatusReturned is shared with the SSP's listener, so only the first of the
                // timeout and the listener acts. The fresh flag passed by loadNativeFromSsp always
                // passes this check.
                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                    // Comparing names keeps the SSP that just timed out from being asked again
                    // through its own bid.
                    if (isLoadAd && inAppBid.isActive && inAppBid.sspName != sspName) {
                        AdCacheManager.sspByName[inAppBid.sspName]?.let { ssp ->
                            loadNativeFromSsp(
                                ssp, context, adUnitInfo, adRequestId, isTestAd, bidPrice, true,
                                onAdLoadCompleted, index, count, total, inAppBid.price, inAppBid, isBidFetched,
                                sspSequence, retryCount
                            )
                        }
                    } else if (index < count - 1) {
                        // The next position restarts loadNative with attempt 0 and startIndex
                        // index + 1, and withoutSsp drops the timed-out SSP from the bid. Example:
                        // index 1 with count 3 moves to index 2, while index 2 with count 3 falls
                        // to the last branch.
                        loadNative(
                            context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted, 0,
                            index + 1, inAppBid.withoutSsp(sspName), isBidFetched,
                            AdErrors.internalError, retryCount
                        )
                    } else if (inAppBid.isActive && inAppBid.sspName != sspName) {
                        // At the last waterfall position, the bid's SSP is tried with isLoadAd
                        // passed through unchanged, not forced to true as in the first branch.
                        AdCacheManager.sspByName[inAppBid.sspName]?.let { ssp ->
                            loadNativeFromSsp(
                                ssp, context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                onAdLoadCompleted, index, count, total, inAppBid.price, inAppBid, isBidFetched,
                                sspSequence, retryCount
                            )
                        }
                    }
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "5")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Unified counterpart of onNativeSspTimeout, with the same branch order. The formats and
         * the direct ad are passed on unchanged, except that a move to the next position goes
         * through loadUnified, which drops the direct ad.
         */
        fun onUnifiedSspTimeout(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            directAd: AdPlacement?
        ) {
            try {
                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                    if (isLoadAd && inAppBid.isActive && inAppBid.sspName != sspName) {
                        AdCacheManager.sspByName[inAppBid.sspName]?.let { ssp ->
                            loadUnifiedFromSsp(
                                ssp, context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, true,
                                onAdLoadCompleted, index, count, total, inAppBid.price, inAppBid, isBidFetched,
                                sspSequence, retryCount, directAd
                            )
                        }
                    } else if (index < count - 1) {
                        loadUnified(
                            context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                            onAdLoadCompleted, 0, index + 1, inAppBid.withoutSsp(sspName), isBidFetched,
                            AdErrors.internalError, retryCount
                        )
                    } else if (inAppBid.isActive && inAppBid.sspName != sspName) {
                        AdCacheManager.sspByName[inAppBid.sspName]?.let { ssp ->
                            loadUnifiedFromSsp(
                                ssp, context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                onAdLoadCompleted, index, count, total, inAppBid.price, inAppBid, isBidFetched,
                                sspSequence, retryCount, directAd
                            )
                        }
                    }
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "12")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Counts one finished SSP for this request id. The round closes only on the call that
         * makes the count equal the expected number, for example the 4th call in a waterfall with
         * a total of 4.
         */
        fun onUnifiedSspDone(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            directAd: AdPlacement?
        ) {
            try {
                // The counter is keyed by request id, so concurrent requests never mix their
                // counts.
                RequestCounter.increment(adRequestId)
                // In sequential mode, all `total` SSPs must report. In parallel mode, only one
                // batch must report. For example, a total of 5 with `batchSize` 3 expects 3.
                val expected = if (adUnitInfo.batchSize == 1) total else min(total, adUnitInfo.batchSize)
                // Only the last finished SSP of a round closes the request
                if (RequestCounter.count(adRequestId) == expected) {
                    // Cleared before finishUnifiedLoad runs, so a later count for the same id
                    // starts again from zero.
                    RequestCounter.clear(adRequestId)
                    finishUnifiedLoad(
                        context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                        onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence, retryCount,
                        directAd
                    )
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "13")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Runs one native selection round. Eligible SSPs are filtered by configuration or test
         * support, native or bid support, floor price and frequency cap. In waterfall mode,
         * bidders are auctioned once first. Non-bidders, or every SSP in batch mode, are then
         * ranked and started from startIndex; past the ranked list, an active bid is tried, and
         * otherwise the round finishes.
         */
        fun loadNative(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            startIndex: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            try {
                val eligible = AdCacheManager.sspByName.entries
                    .filter {
                        // Without test ads, only SSPs named in the unit's sspOrder qualify, and
                        // the key "13" is excluded in this branch. With test ads, only SSPs
                        // supporting test ads qualify, whatever the order.
                        if (CrackleSettings.isTestAdEnabled() != true && !isTestAd) {
                            adUnitInfo.sspOrder.items.contains(it.key) && it.key != "13"
                        } else {
                            it.value.isCrackleTestAdSupported()
                        }
                    }
                    .filter { it.value.isNativeAdSupported() || it.value.isBidSupported() }
                    .filter {
                        // The floor check uses the highest of the loader's bid price, the in-app
                        // bid price and the unit's default price. Example: 0.5, 1.2 and 0.8 give
                        // 1.2.
                        AdUnitHelper.isFloorPriceEligible(
                            adUnitInfo, context, it.value,
                            max(bidPrice, max(inAppBid.price, adUnitInfo.defaultPrice))
                        )
                    }
                    .filter { !FreqCapTracker.isFrequencyCapped(it.key, adUnitInfo) }
                    .takeIf { it.isNotEmpty() }
                // An empty filter result became null through takeIf, which leads to the delayed
                // second attempt below.
                if (eligible != null) {
                    // Bidders are asked first, then the waterfall is run with the bid
                    if (adUnitInfo.batchSize == 1 && !isBidFetched) {
                        // The auction runs only when at least one bidder is eligible. Without
                        // bidders, the waterfall starts directly and isBidFetched stays false.
                        val bidders = eligible.filter { it.value.isBidSupported() }.map { it.value }.toMutableList()
                        if (bidders.isNotEmpty()) {
                            // Bidders are ranked with an empty request id, unlike the waterfall
                            // ranking below, which passes the real one.
                            val bids = SspBidSorter.sortSsps(bidders, adUnitInfo, "", inAppBid, bidPrice)
                            // Both outcomes re-enter loadNative with isBidFetched true, so the
                            // auction is not repeated. A failure keeps the old inAppBid and
                            // carries the new error; a success replaces inAppBid with the winning
                            // bid.
                            BidAuction.loadBids(
                                context, bids, listOf(AdFormat.N), adUnitInfo, isLoadAd,
                                { error: AdsError ->
                                    loadNative(
                                        context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                        onAdLoadCompleted, attempt, startIndex, inAppBid, true, error, retryCount
                                    )
                                },
                                { bid: AdResult ->
                                    loadNative(
                                        context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                        onAdLoadCompleted, attempt, startIndex, bid, true, adsError, retryCount
                                    )
                                }
                            )
                            return
                        }
                    }
                    // In waterfall mode, bidders are left out because the auction already covered
                    // them. In batch mode, every eligible SSP is ranked, and each bidder bids for
                    // itself in loadNativeFromSsp.
                    val waterfallSsps = if (adUnitInfo.batchSize == 1) {
                        eligible.filter { !it.value.isBidSupported() }.map { it.value }.toMutableList()
                    } else {
                        eligible.map { it.value }.toMutableList()
                    }
                    val ranked = SspBidSorter.sortSsps(waterfallSsps, adUnitInfo, adRequestId, inAppBid, bidPrice)
                    // The names are concatenated with no separator and passed on to
                    // buildAdRequestBundle. In waterfall mode the order is the bid's SSP, then the
                    // ranked SSPs, then the other bidders. In batch mode the ranked names are
                    // sorted alphabetically.
                    val sspSequence = if (adUnitInfo.batchSize == 1) {
                        val otherBidders = eligible
                            .filter { it.value.isBidSupported() && it.value.name != inAppBid.sspName }
                            .map { it.value }
                            .toMutableList()
                        buildString {
                            append(inAppBid.sspName)
                            ranked.forEach { append(it.ssp.name) }
                            otherBidders.forEach { append(it.name) }
                        }
                    } else {
                        ranked.sortedBy { it.ssp.name }.joinToString("") { it.ssp.name }
                    }
                    // The total is the ranked count plus one when the bid names an SSP. Example: 3
                    // ranked SSPs and a named bid give 4, which onNativeSspDone expects in
                    // waterfall mode.
                    val total = ranked.size + if (inAppBid.sspName.isNotEmpty()) 1 else 0
                    // With batchSize 1 and startIndex inside the list, exactly one position
                    // starts. Timeouts and done callbacks then advance the waterfall.
                    if (startIndex < ranked.size) {
                        // From `startIndex`, a batch of `batchSize` SSPs is started, and
                        // `getOrNull` skips positions past the end. For example, with 4 ranked,
                        // start 2 and parallel 3, indices 2 and 3 run and 4 is skipped.
                        for (index in startIndex until adUnitInfo.batchSize + startIndex) {
                            ranked.getOrNull(index)?.let {
                                loadNativeFromSsp(
                                    it.ssp, context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                    onAdLoadCompleted, index, ranked.size, total, it.floorPrice, inAppBid, isBidFetched,
                                    sspSequence, retryCount
                                )
                            }
                        }
                        return
                    }
                    // Past the end of the ranked list, an active bid is served by its own SSP, but
                    // only if that SSP is still eligible. Otherwise the round finishes.
                    if (inAppBid.isActive) {
                        eligible.firstOrNull { it.key == inAppBid.sspName }?.value?.let {
                            loadNativeFromSsp(
                                it, context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                onAdLoadCompleted, startIndex, ranked.size, total, inAppBid.price, inAppBid,
                                isBidFetched, sspSequence, retryCount
                            )
                            return
                        }
                    }
                    // Nothing is left to try, so the round ends, which may schedule a retry load.
                    finishNativeLoad(
                        context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                        retryCount
                    )
                    return
                }
                // With no eligible SSP, the same round is tried once more 200 ms later with
                // attempt 1. A second empty result finishes the round.
                if (attempt < 1) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        loadNative(
                            context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                            attempt + 1, startIndex, inAppBid, isBidFetched, adsError, retryCount
                        )
                    }, 200L)
                } else {
                    finishNativeLoad(
                        context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                        retryCount
                    )
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "2")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Sends one native request to an SSP. It creates the listener that reacts to the answer,
         * passes the unit's timeouts and request bundle, then records the load.
         */
        fun requestNativeAd(
            adUnitInfo: AdUnitInfo,
            ssp: SSP,
            context: Context,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            sspAdUnitId: String,
            price: Double,
            inAppBid: AdResult,
            adapterNames: List<String>,
            recordRequest: Boolean
        ) {
            try {
                // The SSP's timeout is read from sspTimeouts at its position in sspOrder. An SSP
                // missing from the order, or placed beyond the timeout list, gets 0. Example:
                // order [a, b] with timeouts [3000, 5000] gives b 5000.
                val sspIndex = adUnitInfo.sspOrder.items.indexOf(ssp.name)
                    .takeIf { it >= 0 && it < adUnitInfo.sspTimeouts.items.size }
                val sspTimeout = sspIndex?.let { adUnitInfo.sspTimeouts.items[it].toLong() } ?: 0L
                // The listener is created before the request, so for a waited load its timeout
                // timer is armed before the SSP is called.
                val listener = createNativeListener(
                    ssp.name, context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                    index, count, total, inAppBid, isBidFetched, sspSequence, retryCount, System.currentTimeMillis()
                )
                // Bidding SSPs get three quarters of their timeout; for example 4000 becomes 3000.
                // The two lambdas report impressions and revenue to SdkStore under this unit and
                // SSP name.
                ssp.loadNativeAd(
                    context,
                    sspAdUnitId,
                    listener,
                    { SdkStore.trackImpression(adUnitInfo.adUnitId, null, context, ssp.name) },
                    { sspPrice: Double -> SdkStore.trackRevenue(sspPrice, adUnitInfo.adUnitId, ssp.name) },
                    price,
                    inAppBid.payload,
                    adUnitInfo.loadTimeout,
                    adUnitInfo.bidTimeout,
                    AdCacheManager.buildAdRequestBundle(context, ssp, sspAdUnitId, bidPrice, sspSequence, isLoadAd, adapterNames),
                    adUnitInfo.placementType,
                    if (ssp.isBidSupported()) (sspTimeout * 0.75).toLong() else sspTimeout,
                    adUnitInfo.adUnitId,
                    adRequestId,
                    false,
                    isTestAd
                )
                // The load is recorded for frequency capping only when the caller asks. Requests
                // that follow a per-SSP bid pass false.
                if (recordRequest) {
                    FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                }
                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, isLoadAd)
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "3F")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Decides how one SSP is asked for a native ad. The SSP must be in the second list from
         * getSspsByLoad for AdFormat.N and have a non-empty ad unit id. Otherwise its position
         * counts as done and, in waterfall mode, also as timed out, so the next position runs.
         */
        fun loadNativeFromSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            price: Double,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int
        ) {
            try {
                // In waterfall mode, the SSP that won the in-app bid uses the bid's creativeId as
                // its ad unit id. Every other SSP gets one chosen by price through
                // AdUnitHelper.getAdUnitId.
                val sspAdUnitId = if (inAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1) {
                    inAppBid.creativeId
                } else {
                    AdUnitHelper.getAdUnitId(adUnitInfo, context, ssp, price)
                }
                val nativeFormat = AdFormat.N
                val adapters = context.getSspsByLoad(nativeFormat)
                if (adapters.second.contains(ssp.name) && sspAdUnitId.isNotEmpty()) {
                    // In batch mode, a bidding SSP first bids for itself at its floor price. A
                    // failed bid counts the position as done; a successful bid leads to a request
                    // with the bid's id and price and no frequency record.
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        // The returned listener is discarded. The call matters for the load
                        // timeout it arms when isLoadAd is true.
                        createNativeListener(
                            ssp.name, context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                            onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence, retryCount,
                            System.currentTimeMillis()
                        )
                        BidAuction.loadBids(
                            context, listOf(SspFloorPrice(ssp, price)), listOf(nativeFormat), adUnitInfo, isLoadAd,
                            { _: AdsError ->
                                onNativeSspDone(
                                    context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                    onAdLoadCompleted, retryCount, total
                                )
                            },
                            { bid: AdResult ->
                                requestNativeAd(
                                    adUnitInfo, ssp, context, adRequestId, isTestAd, bidPrice, isLoadAd,
                                    onAdLoadCompleted, index, count, total, isBidFetched, sspSequence, retryCount,
                                    bid.creativeId, bid.price, bid, adapters.first, false
                                )
                            }
                        )
                    } else {
                        // Non-bidders record the load for frequency capping. A bidder reached
                        // here, which only happens in waterfall mode, does not record it.
                        requestNativeAd(
                            adUnitInfo, ssp, context, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                            index, count, total, isBidFetched, sspSequence, retryCount, sspAdUnitId, price, inAppBid,
                            adapters.first, !ssp.isBidSupported()
                        )
                    }
                } else {
                    // Only the waterfall needs the explicit move to the next position. The fresh
                    // AtomicBoolean lets that call pass its once-only check.
                    if (adUnitInfo.batchSize == 1) {
                        onNativeSspTimeout(
                            AtomicBoolean(false), ssp.name, context, adUnitInfo, adRequestId, isTestAd, bidPrice,
                            isLoadAd, onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence,
                            retryCount
                        )
                    }
                    // The position is counted as done in both modes, so onNativeSspDone can still
                    // reach its expected count.
                    onNativeSspDone(
                        context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                        retryCount, total
                    )
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "3")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Builds the AdViewListener for one SSP request. For a waited load with a non-zero
         * loadTimeout, it also arms a timer that shares the listener's isAdStatusReturned flag, so
         * only one of the timer and the answer acts.
         */
        internal fun createNativeListener(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            startTime: Long
        ): AdViewListener {
            // A new flag per listener, so each SSP request has its own once-only decision.
            val isAdStatusReturned = AtomicBoolean(false)
            if (isLoadAd) {
                try {
                    // Moves on when the SSP does not answer within the load timeout
                    if (adUnitInfo.loadTimeout != 0L) {
                        // Waterfall: every SSP request gets its own timer, which moves on to the
                        // next position through onNativeSspTimeout.
                        if (adUnitInfo.batchSize == 1) {
                            SdkExecutors.runBackgroundTaskWithDelay({
                                onNativeSspTimeout(
                                    isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, isTestAd,
                                    bidPrice, isLoadAd, onAdLoadCompleted, index, count, total, inAppBid,
                                    isBidFetched, sspSequence, retryCount
                                )
                            }, adUnitInfo.loadTimeout)
                        } else if (index == 0) {
                            // Batch: only position 0 arms a timer. After loadTimeout it ends the
                            // whole round, unless the request was answered or that listener has
                            // already acted.
                            SdkExecutors.runBackgroundTaskWithDelay({
                                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                    finishNativeLoad(
                                        context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                        onAdLoadCompleted, retryCount
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (throwable: Throwable) {
                    ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "4")
                    // Called without checking isLoadAd, because this block only runs when isLoadAd
                    // is set.
                    onAdLoadCompleted()
                }
            }
            return AdViewListener(
                adRequestId, inAppBid, sspName, isLoadAd, onAdLoadCompleted, isAdStatusReturned, adUnitInfo,
                startTime, context, isTestAd, bidPrice, index, count, total, isBidFetched, sspSequence, retryCount
            )
        }

        /**
         * Uses the same counting as onUnifiedSspDone. Example: a waterfall with a total of 4
         * finishes on the 4th call, and a batch with batchSize 3 and a total of 5 finishes on the
         * 3rd.
         */
        fun onNativeSspDone(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int,
            total: Int
        ) {
            try {
                RequestCounter.increment(adRequestId)
                val expected = if (adUnitInfo.batchSize == 1) total else min(total, adUnitInfo.batchSize)
                if (RequestCounter.count(adRequestId) == expected) {
                    RequestCounter.clear(adRequestId)
                    finishNativeLoad(
                        context, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                        retryCount
                    )
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "6")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Ends a native round. While the unit has no cached ad, the request was not answered and
         * retries remain, it schedules a new load; then it completes a waited load. Example:
         * maxRetries 2 allows retries numbered 1 and 2, and stops once retryCount reaches 2.
         */
        fun finishNativeLoad(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int
        ) {
            try {
                // Each retry gets a new timestamp id, isLoadAd false and retryCount + 1. Its delay
                // comes from AppInfo.getRetryDelayMs for that count.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) &&
                    !AdReturnTracker.isAdReturned(adRequestId) &&
                    retryCount < adUnitInfo.maxRetries
                ) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        startLoad(
                            context,
                            adUnitInfo,
                            AdCacheManager.timestampString(),
                            isTestAd,
                            bidPrice,
                            retryCount = retryCount + 1
                        )
                    }, AppInfo.getRetryDelayMs(retryCount + 1))
                }
                // Completion runs right after scheduling, so the waiting loader re-reads the cache
                // before any retry has landed.
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "7")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Unified counterpart of startLoad, sharing the isUnifiedLoadInFlight flag. An empty
         * format list starts nothing and is not counted as a request; it only completes a waited
         * load.
         */
        fun startFormatLoad(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdCacheManager.timestampString(),
            isTestAd: Boolean = false,
            bidPrice: Double = 0.0,
            isLoadAd: Boolean = false,
            retryCount: Int = 0,
            onAdLoadCompleted: () -> Unit = {}
        ) {
            try {
                if (adFormats.isEmpty()) {
                    if (isLoadAd) {
                        onAdLoadCompleted()
                    }
                } else {
                    AdUnitLoader.checkAdFrequency(
                        adUnitInfo,
                        isLoadAd,
                        isUnifiedLoadInFlight,
                        onAdLoadCompleted,
                        AdListLoadRetryAction(context, adFormats, adUnitInfo, isTestAd, bidPrice, retryCount),
                        AdListLoadWithCallbackAction(
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            bidPrice,
                            isLoadAd,
                            onAdLoadCompleted,
                            retryCount
                        )
                    )
                    SdkStore.trackRequest(adUnitInfo.adUnitId)
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "8")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Same selection as loadNative, for ad views. An SSP qualifies by supporting adFormats[0]
         * as a banner or by supporting bids, and rounds finish through finishUnifiedLoad, which
         * may first try a direct ad.
         */
        fun loadUnified(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            startIndex: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            try {
                // Only the primary format is checked for support, so the other sizes in the list
                // never exclude an SSP.
                val eligible = AdCacheManager.sspByName.entries
                    .filter {
                        if (CrackleSettings.isTestAdEnabled() != true && !isTestAd) {
                            adUnitInfo.sspOrder.items.contains(it.key) && it.key != "13"
                        } else {
                            it.value.isCrackleTestAdSupported()
                        }
                    }
                    .filter { it.value.isBannerAdSupported(adFormats[0]) || it.value.isBidSupported() }
                    .filter {
                        AdUnitHelper.isFloorPriceEligible(
                            adUnitInfo, context, it.value,
                            max(bidPrice, max(inAppBid.price, adUnitInfo.defaultPrice))
                        )
                    }
                    .filter { !FreqCapTracker.isFrequencyCapped(it.key, adUnitInfo) }
                    .takeIf { it.isNotEmpty() }
                if (eligible != null) {
                    if (adUnitInfo.batchSize == 1 && !isBidFetched) {
                        val bidders = eligible.filter { it.value.isBidSupported() }.map { it.value }.toMutableList()
                        if (bidders.isNotEmpty()) {
                            val bids = SspBidSorter.sortSsps(bidders, adUnitInfo, "", inAppBid, bidPrice)
                            BidAuction.loadBids(
                                context, bids, adFormats, adUnitInfo, isLoadAd,
                                { error: AdsError ->
                                    loadUnified(
                                        context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                        onAdLoadCompleted, attempt, startIndex, inAppBid, true, error, retryCount
                                    )
                                },
                                { bid: AdResult ->
                                    loadUnified(
                                        context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                        onAdLoadCompleted, attempt, startIndex, bid, true, adsError, retryCount
                                    )
                                }
                            )
                            return
                        }
                    }
                    val waterfallSsps = if (adUnitInfo.batchSize == 1) {
                        eligible.filter { !it.value.isBidSupported() }.map { it.value }.toMutableList()
                    } else {
                        eligible.map { it.value }.toMutableList()
                    }
                    val ranked = SspBidSorter.sortSsps(waterfallSsps, adUnitInfo, adRequestId, inAppBid, bidPrice)
                    val sspSequence = if (adUnitInfo.batchSize == 1) {
                        val otherBidders = eligible
                            .filter { it.value.isBidSupported() && it.value.name != inAppBid.sspName }
                            .map { it.value }
                            .toMutableList()
                        buildString {
                            append(inAppBid.sspName)
                            ranked.forEach { append(it.ssp.name) }
                            otherBidders.forEach { append(it.name) }
                        }
                    } else {
                        ranked.sortedBy { it.ssp.name }.joinToString("") { it.ssp.name }
                    }
                    val total = ranked.size + if (inAppBid.sspName.isNotEmpty()) 1 else 0
                    if (startIndex < ranked.size) {
                        for (index in startIndex until adUnitInfo.batchSize + startIndex) {
                            ranked.getOrNull(index)?.let {
                                loadUnifiedFromSsp(
                                    it.ssp, context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice,
                                    isLoadAd, onAdLoadCompleted, index, ranked.size, total, it.floorPrice, inAppBid,
                                    isBidFetched, sspSequence, retryCount, null
                                )
                            }
                        }
                        return
                    }
                    if (inAppBid.isActive) {
                        eligible.firstOrNull { it.key == inAppBid.sspName }?.value?.let {
                            loadUnifiedFromSsp(
                                it, context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                onAdLoadCompleted, startIndex, ranked.size, total, inAppBid.price, inAppBid,
                                isBidFetched, sspSequence, retryCount, null
                            )
                            return
                        }
                    }
                    // Unlike a timeout-driven finish, this call passes an empty sequence and no
                    // direct ad.
                    finishUnifiedLoad(
                        context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                        onAdLoadCompleted, startIndex, ranked.size, total, inAppBid, isBidFetched, "", retryCount,
                        null
                    )
                    return
                }
                if (attempt < 1) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        loadUnified(
                            context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                            onAdLoadCompleted, attempt + 1, startIndex, inAppBid, isBidFetched, adsError, retryCount
                        )
                    }, 200L)
                } else {
                    // count and total are 0 here because no SSP was ranked in this round.
                    finishUnifiedLoad(
                        context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                        onAdLoadCompleted, startIndex, 0, 0, inAppBid, isBidFetched, "", retryCount, null
                    )
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "9")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Sends one unified request. It adjusts the formats, picks the payload, computes the
         * add-on ad units and the settings tag, then calls the SSP with the listener and the
         * per-SSP timeout.
         */
        fun requestUnifiedAd(
            adUnitInfo: AdUnitInfo,
            ssp: SSP,
            context: Context,
            adFormats: List<AdFormat>,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            directAd: AdPlacement?,
            sspAdUnitId: String,
            price: Double,
            inAppBid: AdResult,
            adapterNames: List<String>,
            recordRequest: Boolean
        ) {
            try {
                val sspIndex = adUnitInfo.sspOrder.items.indexOf(ssp.name)
                    .takeIf { it >= 0 && it < adUnitInfo.sspTimeouts.items.size }
                val sspTimeout = sspIndex?.let { adUnitInfo.sspTimeouts.items[it].toLong() } ?: 0L
                // Without collapsible support the positions are dropped from the formats
                val requestFormats = if (!adUnitInfo.collapsibleAllowed) {
                    // Each format is rebuilt without its position, for example
                    // AdFormat.U(position) becomes AdFormat.U(), and AU keeps its width and type.
                    // The listener still receives the original list.
                    adFormats.map {
                        when (it) {
                            is AdFormat.U -> AdFormat.U()
                            is AdFormat.LU -> AdFormat.LU()
                            is AdFormat.AU -> AdFormat.AU(it.width, it.type)
                            else -> it
                        }
                    }
                } else {
                    adFormats
                }
                // As in the native path, the listener and its timer exist before the SSP is
                // called.
                val listener = createUnifiedListener(
                    ssp.name, context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                    onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence, retryCount,
                    System.currentTimeMillis(), directAd
                )
                // A direct ad's fields replace the bid payload in a fixed order: ad unit id, SSP,
                // priority, format, unit and state.
                val payload = directAd?.let {
                    listOf(it.adUnitId, it.ssp, it.priority, it.adFormat, it.adUnit, it.adState)
                } ?: inAppBid.payload
                // Add-on ad units are fetched only when the SSP supports them for the primary
                // format. During cooldown, the price is rescaled; for example, a share of 0.2, a
                // price of 1.0 and a maxRatio of 0.5 give (1 - 0.2) * 1.0 / (1 - 0.5) = 1.6. An
                // SSP without a settings entry uses defaultRatio.
                val addOnAdUnits = if (ssp.isAddOnAdUnitIdSupported(adFormats[0])) {
                    val adjustedPrice = if (AdUnitHelper.isCooldownActive(adUnitInfo)) {
                        val share = adUnitInfo.settings.firstOrNull { it.name == ssp.name }?.threshold
                            ?: adUnitInfo.defaultRatio
                        (1 - share) * price / (1 - adUnitInfo.maxRatio)
                    } else {
                        price
                    }
                    AdUnitHelper.getAddOnAdUnits(adUnitInfo, context, ssp, adjustedPrice)
                } else {
                    emptyMap()
                }
                val extras =
                    AdCacheManager.buildAdRequestBundle(context, ssp, sspAdUnitId, bidPrice, sspSequence, isLoadAd, adapterNames)
                val extraId = adUnitInfo.settings.firstOrNull { it.name == ssp.name }?.tag ?: ""
                // The timeout rule matches the native path: three quarters for bidders, for
                // example 4000 becomes 3000.
                ssp.loadUnifiedAd(
                    context,
                    sspAdUnitId,
                    requestFormats,
                    listener,
                    { SdkStore.trackImpression(adUnitInfo.adUnitId, directAd, context, ssp.name) },
                    { sspPrice: Double -> SdkStore.trackRevenue(sspPrice, adUnitInfo.adUnitId, ssp.name) },
                    price,
                    payload,
                    addOnAdUnits,
                    adUnitInfo.loadTimeout,
                    adUnitInfo.bidTimeout,
                    extras,
                    adUnitInfo.placementType,
                    if (ssp.isBidSupported()) (sspTimeout * 0.75).toLong() else sspTimeout,
                    AdCacheLookup.isNormalBannerEnabled(ssp.name, adUnitInfo),
                    adUnitInfo.adUnitId,
                    extraId,
                    adRequestId,
                    false,
                    isTestAd
                )
                if (recordRequest) {
                    FreqCapTracker.recordAdLoad(ssp.name, adUnitInfo)
                }
                SdkStore.trackLoaded(adUnitInfo.adUnitId, ssp.name, isLoadAd)
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "10F")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Unified counterpart of loadNativeFromSsp. Adapters come from getSspsByLoad for the
         * primary format, and a direct ad lets the request go ahead even when the resolved ad unit
         * id is empty.
         */
        fun loadUnifiedFromSsp(
            ssp: SSP,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            price: Double,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            directAd: AdPlacement?
        ) {
            try {
                val sspAdUnitId = if (inAppBid.sspName == ssp.name && adUnitInfo.batchSize == 1) {
                    inAppBid.creativeId
                } else {
                    AdUnitHelper.getAdUnitId(adUnitInfo, context, ssp, price)
                }
                val adapters = context.getSspsByLoad(adFormats[0])
                // The SSP must be in the second adapter list and have either an ad unit id or a
                // direct ad. Otherwise its position is counted as done.
                if (adapters.second.contains(ssp.name) && (sspAdUnitId.isNotEmpty() || directAd != null)) {
                    if (ssp.isBidSupported() && adUnitInfo.batchSize != 1) {
                        createUnifiedListener(
                            ssp.name, context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                            onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence, retryCount,
                            System.currentTimeMillis(), directAd
                        )
                        BidAuction.loadBids(
                            context, listOf(SspFloorPrice(ssp, price)), adFormats, adUnitInfo, isLoadAd,
                            { _: AdsError ->
                                onUnifiedSspDone(
                                    context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                    onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence,
                                    retryCount, directAd
                                )
                            },
                            { bid: AdResult ->
                                requestUnifiedAd(
                                    adUnitInfo, ssp, context, adFormats, adRequestId, isTestAd, bidPrice, isLoadAd,
                                    onAdLoadCompleted, index, count, total, isBidFetched, sspSequence, retryCount,
                                    directAd, bid.creativeId, bid.price, bid, adapters.first, false
                                )
                            }
                        )
                    } else {
                        // A direct ad's own ad unit id takes precedence over the id resolved
                        // above.
                        requestUnifiedAd(
                            adUnitInfo, ssp, context, adFormats, adRequestId, isTestAd, bidPrice, isLoadAd,
                            onAdLoadCompleted, index, count, total, isBidFetched, sspSequence, retryCount, directAd,
                            directAd?.adUnitId ?: sspAdUnitId, price, inAppBid, adapters.first,
                            !ssp.isBidSupported()
                        )
                    }
                } else {
                    // As in the native path, only the waterfall needs the explicit move to the
                    // next position.
                    if (adUnitInfo.batchSize == 1) {
                        onUnifiedSspTimeout(
                            AtomicBoolean(false), ssp.name, context, adFormats, adUnitInfo, adRequestId, isTestAd,
                            bidPrice, isLoadAd, onAdLoadCompleted, index, count, total, inAppBid, isBidFetched,
                            sspSequence, retryCount, directAd
                        )
                    }
                    onUnifiedSspDone(
                        context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd, onAdLoadCompleted,
                        index, count, total, inAppBid, isBidFetched, sspSequence, retryCount, directAd
                    )
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "10")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Like createNativeListener, but no timer is armed for a direct-ad request, so loadTimeout
         * never cuts such a request short.
         */
        internal fun createUnifiedListener(
            sspName: String,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            startTime: Long,
            directAd: AdPlacement?
        ): NativeAdViewListener {
            val isAdStatusReturned = AtomicBoolean(false)
            if (isLoadAd) {
                try {
                    // Both conditions must hold: a non-zero loadTimeout and no direct ad.
                    if (adUnitInfo.loadTimeout != 0L && directAd == null) {
                        if (adUnitInfo.batchSize == 1) {
                            SdkExecutors.runBackgroundTaskWithDelay({
                                onUnifiedSspTimeout(
                                    isAdStatusReturned, sspName, context, adFormats, adUnitInfo, adRequestId,
                                    isTestAd, bidPrice, isLoadAd, onAdLoadCompleted, index, count, total, inAppBid,
                                    isBidFetched, sspSequence, retryCount, directAd
                                )
                            }, adUnitInfo.loadTimeout)
                        } else if (index == 0) {
                            SdkExecutors.runBackgroundTaskWithDelay({
                                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                    finishUnifiedLoad(
                                        context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                        onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence,
                                        retryCount, directAd
                                    )
                                }
                            }, adUnitInfo.loadTimeout)
                        }
                    }
                } catch (throwable: Throwable) {
                    ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "11")
                    onAdLoadCompleted()
                }
            }
            return NativeAdViewListener(
                adRequestId, inAppBid, sspName, isLoadAd, onAdLoadCompleted, isAdStatusReturned, adUnitInfo,
                startTime, context, adFormats, isTestAd, bidPrice, index, count, total, isBidFetched, sspSequence,
                retryCount, directAd
            )
        }

        /**
         * The parallel round's load timeout, as a deferred task (LoadTask7) runs it: unless the
         * request was answered or this listener already acted, the round ends through
         * `finishUnifiedLoad`.
         */
        fun loadFormatsOnceKeyed(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            directAd: AdPlacement?
        ) {
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                finishUnifiedLoad(
                    context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                    onAdLoadCompleted, index, count, total, inAppBid, isBidFetched, sspSequence,
                    retryCount, directAd
                )
            }
        }

        /**
         * Ends a unified round. Unless this round already carries a direct ad, it first asks
         * AdUnitHelper.getInHouseAd for an ad at the higher of the bid price and the default
         * price. If one is found and SSP "13" is registered, it requests that ad and returns. When
         * that request finishes through onUnifiedSspDone, directAd is set, so this step is
         * skipped.
         */
        fun finishUnifiedLoad(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            isTestAd: Boolean,
            bidPrice: Double,
            isLoadAd: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            count: Int,
            total: Int,
            inAppBid: AdResult,
            isBidFetched: Boolean,
            sspSequence: String,
            retryCount: Int,
            directAd: AdPlacement?
        ) {
            try {
                // A direct ad served through SSP "13" is tried before giving up
                if (directAd == null) {
                    // Example: a bid price of 0.0 and a default price of 0.4 look up and request
                    // at 0.4.
                    val fallbackAd = AdUnitHelper.getInHouseAd(adUnitInfo, max(bidPrice, adUnitInfo.defaultPrice))
                    if (fallbackAd != null) {
                        val ssp = AdCacheManager.sspByName["13"]
                        if (ssp != null) {
                            loadUnifiedFromSsp(
                                ssp, context, adFormats, adUnitInfo, adRequestId, isTestAd, bidPrice, isLoadAd,
                                onAdLoadCompleted, index, count, total, max(bidPrice, adUnitInfo.defaultPrice),
                                inAppBid, isBidFetched, sspSequence, retryCount, fallbackAd
                            )
                            return
                        }
                    }
                }
                // The retry rule matches finishNativeLoad but restarts through startFormatLoad
                // with the same format list.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) &&
                    !AdReturnTracker.isAdReturned(adRequestId) &&
                    retryCount < adUnitInfo.maxRetries
                ) {
                    SdkExecutors.runBackgroundTaskWithDelay({
                        startFormatLoad(
                            context,
                            adFormats,
                            adUnitInfo,
                            AdCacheManager.timestampString(),
                            isTestAd,
                            bidPrice,
                            retryCount = retryCount + 1
                        )
                    }, AppInfo.getRetryDelayMs(retryCount + 1))
                }
                // Reached only when no direct-ad request was started, so a waited load completes
                // once that path has been ruled out.
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            } catch (throwable: Throwable) {
                ErrorLogger.logError(throwable.stackTraceToString(), "CrackleAdLoader_static_Function", "14")
                if (isLoadAd) {
                    onAdLoadCompleted()
                }
            }
        }
    }

    /**
     * Collects callbacks, sizes and listeners for one CrackleAdLoader. The sizes list itself is
     * handed to the loader, and loadAd may later insert an adaptive format into it.
     */
    class Builder(private val context: Context, private val adUnitId: String) {
        private var nativeCallback: ((CrackleNativeAd) -> Unit)? = null
        private var adViewCallback: ((CrackleAdView) -> Unit)? = null
        private var adViewListener: CrackleAdViewAdListener? = null
        private var newAdViewListener: CrackleNewAdViewAdListener? = null
        private val adUnitSizes = ArrayList<AdFormat>()
        /**
         * This constructor uses an empty ad unit id.
         */
        constructor(context: Context) : this(context, "")
        fun forNativeAd(callback: (CrackleNativeAd) -> Unit): Builder {
            this.nativeCallback = callback
            return this
        }

        /**
         * Requires at least one size and maps each size to an AdFormat. Each call appends its
         * sizes sorted by position in the order list. Labels found in none of the three sort first
         * and keep their given order, because the sort is stable. For example, LEADERBOARD then
         * BANNER become U() then LeU, which makes U() the primary format.
         */
        fun forCrackleAdView(callback: (CrackleAdView) -> Unit, vararg adSizes: AdSize): Builder {
            if (adSizes.isEmpty()) {
                throw IllegalArgumentException(
                    context.resources.getString(R.string.banner_ad_size_txt).toString()
                )
            }
            this.adViewCallback = callback
            // The order uses placeholder instances only to read their labels.
            val order = listOf(
                AdFormat.LeU.label,
                AdFormat.AU(0, "").label,
                AdFormat.CU(0, 0).label
            )
            adUnitSizes.addAll(adSizes.map {
                when (it) {
                    AdSize.BANNER -> AdFormat.U()
                    is AdSize.BANNER.CollapsibleBanner -> AdFormat.U(it.position)
                    AdSize.LARGE -> AdFormat.LU()
                    is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LU(it.position)
                    AdSize.RECTANGLE -> AdFormat.RU
                    AdSize.LEADERBOARD -> AdFormat.LeU
                    is AdSize.InlineAdaptive -> AdFormat.AU(it.width, "inline")
                    is AdSize.AnchoredAdaptive -> AdFormat.AU(
                        it.width,
                        "anchored"
                    )

                    is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AU(
                        it.width,
                        "anchored",
                        it.position
                    )

                    is AdSize.LargeAnchoredAdaptive -> AdFormat.AU(
                        it.width,
                        "large_anchored"
                    )

                    is AdSize.LargeAnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AU(
                        it.width,
                        "large_anchored",
                        it.position
                    )

                    is AdSize.CUSTOM -> when {
                        // Custom sizes that match a standard size map to that format: 320x50,
                        // 320x90 or 320x100, 300x250 and 728x90. Any other size becomes CU with
                        // the given width and height.
                        it.width == 320 && it.height == 50 -> AdFormat.U()
                        it.width == 320 && (it.height == 90 || it.height == 100) -> AdFormat.LU()
                        it.width == 300 && it.height == 250 -> AdFormat.RU
                        it.width == 728 && it.height == 90 -> AdFormat.LeU
                        else -> AdFormat.CU(it.width, it.height)
                    }
                }
            }.sortedWith(compareBy { order.indexOf(it.label) }))
            return this
        }

        /**
         * Both listener kinds can be set. Both receive onAdLoaded, but only the new kind is
         * registered for returned-ad events when both are present.
         */
        fun withCrackleListener(crackleAdViewAdListener: CrackleAdViewAdListener): Builder {
            this.adViewListener = crackleAdViewAdListener
            return this
        }

        /**
         * Setting this listener again replaces the earlier one; only one of each kind is kept.
         */
        fun withCrackleListener(crackleNewAdViewAdListener: CrackleNewAdViewAdListener): Builder {
            this.newAdViewListener = crackleNewAdViewAdListener
            return this
        }

        /**
         * Calls CrackleSdk.initialize with an empty completion callback, then requires a native
         * callback. Without one, it throws IllegalArgumentException with a resource text, even
         * when an ad view callback is set.
         */
        fun build(): CrackleAdLoader {
            CrackleSdk.initialize(context) { }
            return nativeCallback?.let {
                CrackleAdLoader(
                    context,
                    adUnitSizes,
                    adUnitId,
                    it,
                    adViewCallback,
                    adViewListener,
                    newAdViewListener
                )
            } ?: throw IllegalArgumentException(
                context.resources.getString(R.string.native_ad_error_txt).toString()
            )
        }
    }
}
