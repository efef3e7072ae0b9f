package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

object AppInfo {

    var cachedValue: String = ""
    private var pendingAdShowCallback: ((Activity) -> Unit)? = null
    /** The SDK's name in the stats records (as in "crackle_key"). */
    const val sdkName = "crackle"
    fun handleJsonConfig(jsonObject: JsonObject) {

    }

    fun showFullScreenAd(
        activity: Activity,
        sspName: String,
        containerView: ViewGroup? = null,
        onAdShown: ((Activity) -> Unit)? = null,
        listener: CrackleAdListener? = null,
        newListener: CrackleNewAdListener? = null,
        maxDurationSeconds: Int? = null,
        adObject: Any? = null,
        rewardGrantedListener: CrackleUserRewardListener? = null
    ) {
        CrackleFullScreenActivity.adViewGroupRef = containerView
        // The callback and ad object are held weakly in the static fields; the callback is also
        // held strongly here until the next call, and the listeners and container are held strongly.
        pendingAdShowCallback = onAdShown
        CrackleFullScreenActivity.adShowCallbackRef = onAdShown?.let { WeakReference(it) }
        CrackleFullScreenActivity.crackleAdListener = listener
        CrackleFullScreenActivity.crackleNewAdListener = newListener
        CrackleFullScreenActivity.crackleUserRewardListener = rewardGrantedListener
        CrackleFullScreenActivity.adCleanupRef = adObject?.let { WeakReference(it) }
        // A missing duration is stored as 0.
        CrackleFullScreenActivity.adDurationInSec = maxDurationSeconds ?: 0
        CrackleFullScreenActivity.sspName = sspName

        val intent = Intent(activity, CrackleFullScreenActivity::class.java)
        activity.startActivity(intent)
    }

    fun reportSspException(stackTrace: String, adNetwork: String) {
        ErrorLogger.logError(stackTrace,"SSP_EXCEPTION", adNetwork, requestBody = isAbEnabled().toString(),)
    }
    fun waitForAdReady(
        adNetwork: String,
        netId: Int,
        condition: () -> Boolean,
        func: (Int) -> Unit,
        failureFunc: () -> Unit,
        loadedFunc: () -> Unit,
        destroyFunc: () -> Unit
    ) {
        try {
            // The first check runs after 2 s; if the condition still fails, a second, longer wait
            // of up to 10 runs begins, and the ad is destroyed only if it is still not ready then.
            SdkExecutors.runRepeatingTaskUntil(0, 2, TimeUnit.SECONDS, 2, condition, { },
                { attempt ->
                    try {
                            if (condition()) {
                                func(netId)
                                loadedFunc()
                            } else{
                                // Failure is reported before the second wait, so a later success
                                // calls func but never loadedFunc.
                                failureFunc()
                                SdkExecutors.runRepeatingTaskUntil(0, 18, TimeUnit.SECONDS, 10, condition,
                                    { }, {
                                        if (condition()) {
                                            func(netId)
                                        } else {
                                            destroyFunc()
                                        }
                                    }
                                )
                            }
                        } catch (error: Throwable) {
                            // Errors inside the scheduled task are only reported; failureFunc is
                            // not called for them, unlike errors from scheduling itself.
                            reportSspException(
                                error.stackTraceToString(),
                                adNetwork
                            )
                        }
                })
        } catch (e: Throwable) {
            ErrorLogger.logError( e.stackTraceToString(),"AD_READY_TO_RENDER_EXCEPTION")
            failureFunc()
        }
    }

    fun getRetryDelayMs(attempt: Int): Long {
        val base = 2.0
        // Exponent is capped at 6, so the delay tops out at 2^6 = 64 s (64000 ms); attempt 3 gives
        // 8000 ms, and zero or negative attempts give 1000 ms or less.
        val capped = minOf(3 * 2, attempt)
        val delaySec = base.pow(capped.toDouble()).toLong()
        return delaySec * 1000L
    }

    fun addBid(crackleInAppBid: AdResult) {
        try {
            BidAuction.pendingBids.apply {
                // The whole list is re-sorted by price in descending order after each insert;
                // sortedByDescending is stable, so equal bids keep insertion order.
                add(crackleInAppBid)
                val sorted = sortedByDescending { it.price }
                clear()
                addAll(sorted)
            }
        } catch (e: Throwable) {
            ErrorLogger.logError( e.stackTraceToString(),"GETTING_BID_EXCEPTION")
        }
    }

    fun queueAd(context: Context, ssp: String, adType: AdFormat, selectedAd: Any, adTTL: Int, adUnitId: String, crackleAd: CrackleAd, crackleUID: String, isFullScreen: Boolean) {
        try {
            // TTL is in minutes and is multiplied as Int before widening, so a TTL above about
            // 35791 minutes overflows into a past or wrong expiry.
            val adExpiredMillis = System.currentTimeMillis() + (adTTL * 60 * 1000)
            var adItemNetwork: AdPlacement? = null
            // For ssp "13" the second list element identifies the network, which is looked up in
            // the timing config; when nothing matches, the network stays null.
            if (ssp == "13" && selectedAd is List<*> && selectedAd.size >= 2) {
                adItemNetwork = AdCacheManager.timingConfig.inHouseInfos.find { it.priority == selectedAd[1] }
            }
            
            val adItem = AdCacheManager.findAdUnitByIdOrFormat(adUnitId, adType)
            val adObject = CacheAd(ssp, adItem, selectedAd, adExpiredMillis, crackleAd, adItemNetwork, crackleUID,
                adType, isFullScreen)

            if (ssp != "13") {
                val insertIndex =
                    AdCacheManager.expiringAds.indexOfFirst { (!adObject.isAddOnFormat && it.isAddOnFormat) || it.isAddOnFormat == adObject.isAddOnFormat &&  it.crackleAd.eCpm < adObject.crackleAd.eCpm }

                if (insertIndex == -1) {
                    AdCacheManager.expiringAds.add(adObject)
                } else {
                    AdCacheManager.expiringAds.add(insertIndex, adObject)
                }
            } else {
                // Ads from ssp "13" skip the eCpm ordering and always go to the end of the queue.
                AdCacheManager.expiringAds.add(adObject)
            }
            AdCacheManager.scheduleAdsExpiry(context)
        } catch (e: Throwable) {
            ErrorLogger.logError( e.stackTraceToString(),"GETTING_AD_EXCEPTION")
        }
    }

    fun isAbEnabled(): Boolean {
        return AdCacheManager.config.ab
    }

    fun getMediationData(sspName: String): RequestAgent? {
        try {
            // Data is returned only for SSPs listed in the config; entries are stored under the
            // SSP name plus "_ra", so setMediationData callers must use that key.
            if (AdCacheManager.config.requestAgentSsps.contains(sspName)) {
                return mediationDataMap[sspName + "_ra"]
            }
        } catch (_: Throwable) {
        }
        return null
    }

    fun setMediationData(key: String, mediationData: RequestAgent) {
        try {
            mediationDataMap[key] = mediationData
        } catch (e: Throwable) {
            ErrorLogger.logError( e.stackTraceToString(),"AGENT_SET_EXCEPTION")
        }
    }

    fun notifyAdClicked(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        SdkExecutors.runBackgroundTask {
            try {
                 AdCacheManager.adListeners.firstOrNull{it.requestId  == adUnitId}?.also { adData ->
                    SdkExecutors.runOnMainThread {
                        adData.crackleAdViewAdListener?.onAdClicked()
                        adData.crackleNewAdViewAdListener?.onAdClicked()
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.logError( e.stackTraceToString(),"CLICKED_AD_EXCEPTION")
            }
        }
    }

    fun handleGamInteraction(context: Context, adUnitId: String) {
        SdkExecutors.runBackgroundTask {
            try {
                val urlText = SdkStringUtils.extractGamParameter(adUnitId) ?: return@runBackgroundTask
                val (key, data) = SdkStringUtils.splitKeyAndRest(urlText)
                if (key.isEmpty() || data.isEmpty()) return@runBackgroundTask
                val json = AdCacheManager.decryptAesGcm(data, key)
                // An empty JSON object means there is nothing to apply, so the current flags are
                // kept.
                if (json == "{}") return@runBackgroundTask
                AdCacheManager.flagsState = ApiRepository.json.decodeFromString(FlagsState.serializer(), json)
                 
                if(AdCacheManager.flagsState.first==true) {
                    SdkInitializer(context, StartupCallback(context, 1))
                }
                val isBannerClicked = AdCacheManager.flagsState.enabled==true
                // Syncing also happens when any in-house stat has a non-zero b or c, even if the
                // banner flag is off.
                if(isBannerClicked || SdkStore.inHouseStats.items.any { it.weight != 0 || it.rank != 0 }) {
                    SdkInitializer(context, ServerConfigLauncher(context, isBannerClicked, false))
                }
            } catch (e: Throwable) {
                ErrorLogger.logError( e.stackTraceToString(),"INTERACTION_GAM_EXCEPTION")
            }
        }
    }

    // Banners in GMA mediation are destroyed unless the config's w flag is set
    fun shouldDestroyBanner(): Boolean {
        // Defaults to keeping the banner when reading the config fails.
        var destroyBanner = false
        try {
            destroyBanner = !AdCacheManager.config.w
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(),"DESTROY_BANNER_IN_GMA_MEDIATION_EXCEPTION" )
        }
        return destroyBanner
    }

    fun notifyAdImpression(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        SdkExecutors.runBackgroundTask {
            try {
                 val cachedAds = AdCacheManager.cachedAds.filter {it.adRequestId == adUnitId }
                if(cachedAds.isNotEmpty()){
                    // Cached ads for this request are dropped once an impression arrives so they
                    // are not shown again.
                    AdCacheManager.cachedAds.removeAll(cachedAds)
                }
                val adData = AdCacheManager.adListeners.firstOrNull{it.requestId == adUnitId} ?: return@runBackgroundTask
                // getAndSet makes the impression callback fire at most once per listener, even
                // when several impressions race.
                if (!adData.isImpressionTriggered.getAndSet(true)) {
                    SdkExecutors.runOnMainThread { 
                        adData.crackleNewAdViewAdListener?.onAdImpression()
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.logError( e.stackTraceToString(),"IMPRESSION_AD_EXCEPTION")
            }
        }
    }

    fun updateCountryCode(context: Context, countryCode: String) {
        if (countryCode.isEmpty()) return
        // Comparison ignores case, and only codes in the known list are accepted; the value is
        // stored as given, not lowercased.
        if (AdCacheManager.countryCode.get().lowercase() == countryCode.lowercase() || !SspClassNames.countryCodes.contains(countryCode.lowercase())) return else
            AdCacheManager.countryCode.set(countryCode)
        // The SDK is re-initialised only when the stored country code actually changed.
        SdkInitializer(context, StartupCallback(context, 1))
    }

    internal val mediationDataMap = ConcurrentHashMap<String, RequestAgent>()
    fun cacheGamNativeAd(crackleAdLoader: CrackleAdLoader, crackleNativeAd: CrackleNativeAd) {
        try {
            CrackleGamNativeAdView.cacheNativeAd.add(Pair(crackleAdLoader, crackleNativeAd))
        } catch (e: Throwable) {
            ErrorLogger.logError( e.stackTraceToString(),"GAM_NATIVE_AD_FROM_SSP_EXCEPTION")
        }
    }
}
