/*
 * Forwards ad lifecycle events to an optional CrackleAdListener and CrackleNewAdListener through
 * SdkExecutors.runOnMainThread, and records clicks, failures and load times in SdkStore. On
 * dismissal or a failure to show, it calls CrackleRewardedAd.loadAd2 for a fresh ad when
 * AdCacheManager reports the unit as not cached. On a failed load, it hands the stored load state
 * to one of CrackleRewardedAd's fallback loaders, chosen by adType and adInfo.type. isLoaded comes
 * from the caller, so any other holder of that AtomicBoolean sees the value this class sets.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.cacheBid
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Constructor values reach CrackleRewardedAd under other names: retryCount as sspIndex, priority
 * as sspCount, timeout as totalSspCount, extra as sspSequence, index as retryCount, isRewarded as
 * isBidFetched, allowRetry as isTestAd and showOnLoad as notifyCompletion.
 */
class AdListenerForwarder(
    private val adUnitId: String,
    private val adConfig: AdResult,
    private val adType: String,
    private val showOnLoad: Boolean,
    private val onLoaded: () -> Unit,
    private val isLoaded: AtomicBoolean,
    private val adInfo: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val allowRetry: Boolean,
    private val price: Double,
    private val retryCount: Int,
    private val priority: Int,
    private val timeout: Int,
    private val isRewarded: Boolean,
    private val extra: String,
    private val index: Int,
    private val trackingInfo: AdPlacement?,
    private val listener: CrackleAdListener?,
    private val newListener: CrackleNewAdListener?,
) : CrackleNewAdListener {
    /**
     * Listeners are notified inside runOnMainThread. The click tracking call, with adType as the
     * SSP name and trackingInfo as the ad, is made outside that block on the current thread.
     */
    override fun onAdClicked() {
        SdkExecutors.runOnMainThread {
            notifyAdClicked(listener, newListener)
        }
        SdkStore.trackClick(
            context = context,
            sspName = adType,
            ad = trackingInfo
        )
    }

    override fun onAdDismissed() {
        // The reload request is issued before listeners learn of the dismissal, and only when the
        // unit has no cached ad.
        if (AdCacheManager.isAdUnitNotCached(adUnitInfo = adInfo)) {
            CrackleRewardedAd.loadAd2(
                context = context,
                adUnitInfo = adInfo,
                adRequestId = adUnitId,
                isTestAd = allowRetry, price = price
            )
        }
        SdkExecutors.runOnMainThread {
            notifyAdDismissed(listener, newListener)
        }
    }

    override fun onAdDisplayed() {
        // The unit's level is sent as the impression capacity.
        AdUnitLoader.postImpression(capacity = adInfo.level, adUnitId = adInfo.adUnitId)
        SdkExecutors.runOnMainThread {
            notifyAdDisplayed(listener, newListener)
        }
    }

    /**
     * The fallback is chosen case by case. If adType is "13", only loadWithFallback runs. For any
     * other adType, a unit with adInfo.type 1 calls loadIfNotReturned and then loadFromCache, and
     * every other type calls loadFromCache alone. Failure tracking runs in all three cases.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        if (adType == "13") {
            CrackleRewardedAd.loadWithFallback(
                context = context,
                adUnitInfo = adInfo,
                adRequestId = adUnitId,
                isBidFetched = isRewarded,
                price = price,
                sspIndex = retryCount,
                onAdLoadCompleted = onLoaded,
                sspCount = priority,
                totalSspCount = timeout,
                crackleInAppBid = adConfig,
                notifyCompletion = showOnLoad,
                sspSequence = extra,
                retryCount = index,
                inHouseAd = trackingInfo,
                isTestAd = allowRetry
            )
        } else {
            // isLoaded is handed to this call before this method sets it further down.
            if (adInfo.type == 1) {
                CrackleRewardedAd.loadIfNotReturned(
                    isAdStatusReturned = isLoaded,
                    sspName = adType,
                    context = context,
                    adUnitInfo = adInfo,
                    adRequestId = adUnitId,
                    isBidFetched = isRewarded,
                    price = price,
                    sspIndex = retryCount,
                    onAdLoadCompleted = onLoaded,
                    crackleInAppBid = adConfig,
                    notifyCompletion = showOnLoad,
                    sspCount = priority,
                    totalSspCount = timeout,
                    sspSequence = extra,
                    retryCount = index,
                    inHouseAd = trackingInfo,
                    isTestAd = allowRetry
                )
            }
            CrackleRewardedAd.loadFromCache(
                context = context,
                adUnitInfo = adInfo,
                adRequestId = adUnitId,
                isBidFetched = isRewarded,
                price = price,
                sspIndex = retryCount,
                onAdLoadCompleted = onLoaded,
                sspCount = priority,
                totalSspCount = timeout,
                crackleInAppBid = adConfig,
                notifyCompletion = showOnLoad,
                sspSequence = extra,
                retryCount = index,
                inHouseAd = trackingInfo,
                isTestAd = allowRetry
            )
        }
        // Type 1 units mark the status as returned even though the load failed.
        if (adInfo.type == 1) {
            isLoaded.set(true)
        }
        SdkStore.trackFailedLoad(startTime, adInfo.adUnitId, adType)
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // Follows the same reload rule as onAdDismissed: it requests a new ad only when none is
        // cached, then notifies listeners.
        if (AdCacheManager.isAdUnitNotCached(adUnitInfo = adInfo)) {
            CrackleRewardedAd.loadAd2(
                context = context,
                adUnitInfo = adInfo,
                adRequestId = adUnitId,
                isTestAd = allowRetry,
                price = price
            )
        }
        SdkExecutors.runOnMainThread {
            notifyAdFailedToShow(listener, adsError, newListener)
        }
    }

    override fun onAdImpression() {
        // Only CrackleNewAdListener is told of impressions here.
        SdkExecutors.runOnMainThread {
            notifyAdImpression(newListener)
        }
    }

    override fun onAdLoaded(revenue: Double) {
        // Steps run in this order: the request counter for this id is cleared and the bid is
        // cached under adType, onLoaded runs, then isLoaded is set and the load time is tracked.
        RequestCounter.clear(adUnitId)
        adConfig.cacheBid(sspName = adType)
        // When showOnLoad is false, the caller's callback is not run from here.
        if (showOnLoad) onLoaded()
        isLoaded.set(true)
        SdkStore.trackLoadTime(
            startTime,
            showOnLoad,
            adInfo.adUnitId,
            adType
        )
    }

    companion object {
        /**
         * Each helper skips a null listener and calls CrackleAdListener before
         * CrackleNewAdListener.
         */
        private fun notifyAdClicked(
            listener: CrackleAdListener?,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdClicked()
            newListener?.onAdClicked()
        }

        private fun notifyAdDismissed(
            listener: CrackleAdListener?,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdDismissed()
            newListener?.onAdDismissed()
        }

        private fun notifyAdDisplayed(
            listener: CrackleAdListener?,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdDisplayed()
            newListener?.onAdDisplayed()
        }

        private fun notifyAdFailedToShow(
            listener: CrackleAdListener?,
            adsError: AdsError,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdFailedToShow(adsError)
            newListener?.onAdFailedToShow(adsError)
        }

        private fun notifyAdImpression(newListener: CrackleNewAdListener?) {
            newListener?.onAdImpression()
        }
    }
}
