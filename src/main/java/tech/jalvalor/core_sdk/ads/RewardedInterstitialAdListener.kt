/*
 * Receives load and show events for one rewarded interstitial request. Load results feed
 * CrackleRewardedInterstitialAd's sequence: success clears the request counter, caches the bid and
 * sets loadedFlag, while failure passes the same request arguments back so loading can continue.
 * Show events go on the main thread to two optional app listeners, a CrackleAdListener and a
 * CrackleNewAdListener, and a dismissal or failed show starts a new load when the ad unit has
 * nothing cached. Display, click and load results are also recorded through AdUnitLoader and
 * SdkStore.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.cacheBid
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdUnitLoader
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * loadedFlag belongs to the caller. It is set on load, and on failure only when loadType is 1.
 */
internal class RewardedInterstitialAdListener(
    private val adUnitId: String,
    private val adMetrics: AdResult,
    private val placement: String,
    private val invokeOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adConfig: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val isRewarded: Boolean,
    private val price: Double,
    private val loadAttempt: Int,
    private val maxAttempts: Int,
    private val retryDelay: Int,
    private val isTest: Boolean,
    private val requestId: String,
    private val adType: Int,
    private val adParams: AdPlacement?,
    private val listener: CrackleAdListener?,
    private val newListener: CrackleNewAdListener?
) : CrackleNewAdListener {

    /**
     * The Double received is not used; loadedFlag is set after the optional callback whatever
     * invokeOnLoad is.
     */
    override fun onAdLoaded(crackleObject: Double) {
        RequestCounter.clear(adUnitId)
        adMetrics.cacheBid(placement)

        if (invokeOnLoad) {
            onLoadCallback.invoke()
        }
        loadedFlag.set(true)
        // Tracking is keyed by adConfig.adUnitId, while RequestCounter.clear uses the adUnitId
        // field, a separate value; RewardedLoadReference passes a timestamp string where the
        // reloads below pass adUnitId.
        SdkStore.trackLoadTime(startTime, invokeOnLoad, adConfig.adUnitId, placement)

    }

    /**
     * Placement "13" goes only to completeSequence. Every other placement reaches onSspResponse.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        if (placement == "13") {
            CrackleRewardedInterstitialAd.completeSequence(
                context,
                adConfig,
                adUnitId,
                isRewarded,
                price,
                invokeOnLoad,
                onLoadCallback,
                loadAttempt,
                maxAttempts,
                retryDelay,
                adMetrics,
                isTest,
                requestId,
                adType,
                adParams
            )
        } else {
            // There is no else, so when loadType is 1 onFallbackTimeout runs and onSspResponse still runs after it.
            if (adConfig.loadType == 1) {
                // Only this call receives loadedFlag and placement; the other sequence calls get
                // neither.
                CrackleRewardedInterstitialAd.onFallbackTimeout(
                    loadedFlag,
                    placement,
                    context,
                    adConfig,
                    adUnitId,
                    isRewarded,
                    price,
                    invokeOnLoad,
                    onLoadCallback,
                    loadAttempt,
                    maxAttempts,
                    retryDelay,
                    adMetrics,
                    isTest,
                    requestId,
                    adType,
                    adParams
                )
            }
            CrackleRewardedInterstitialAd.onSspResponse(
                context,
                adConfig,
                adUnitId,
                isRewarded,
                price,
                invokeOnLoad,
                onLoadCallback,
                loadAttempt,
                maxAttempts,
                retryDelay,
                adMetrics,
                isTest,
                requestId,
                adType,
                adParams
            )
        }

        // Example: placement "5" with loadType 1 runs onFallbackTimeout, then onSspResponse, then
        // sets the flag; placement "13" runs only completeSequence, and the flag is set only if
        // loadType is 1.
        if (adConfig.loadType == 1) {
            loadedFlag.set(true)
        }
        // The failure is recorded after the sequence calls return, keyed by adConfig.adUnitId.
        SdkStore.trackFailedLoad(startTime, adConfig.adUnitId, placement)

    }

    override fun onAdDisplayed() {
        // The impression is posted for frequency capping on the calling thread, before the
        // listeners are notified.
        AdUnitLoader.postImpression(adConfig.frequencyCap, adConfig.adUnitId)
        SdkExecutors.runOnMainThread {
            notifyDisplayed(listener, newListener)
        }
    }

    override fun onAdDismissed() {
        // A reload starts only when the unit has nothing cached, reusing this request's adUnitId,
        // and it is started before the listeners hear of the dismissal.
        if (AdCacheManager.isAdUnitNotCached(adConfig)) {
            CrackleRewardedInterstitialAd.loadWithFallback(
                context,
                adConfig,
                adUnitId,
                isRewarded,
                price
            )
        }
        SdkExecutors.runOnMainThread {
            notifyDismissed(listener, newListener)
        }
    }

    /**
     * The click is recorded after the notification is handed to runOnMainThread.
     */
    override fun onAdClicked() {
        SdkExecutors.runOnMainThread {
            notifyClicked(listener, newListener)
        }
        SdkStore.trackClick(context, placement, adParams)


    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // Same reload rule as on dismissal, so a failed show with an empty cache starts a new load
        // before the error reaches the listeners.
        if (AdCacheManager.isAdUnitNotCached(adConfig)) {
            CrackleRewardedInterstitialAd.loadWithFallback(
                context,
                adConfig,
                adUnitId,
                isRewarded,
                price
            )
        }
        SdkExecutors.runOnMainThread {
            notifyFailedToShow(listener, adsError, newListener)
        }
    }

    /**
     * Only the CrackleNewAdListener hears of impressions; the CrackleAdListener gets no such call.
     */
    override fun onAdImpression() {
        SdkExecutors.runOnMainThread {
            notifyImpression(newListener)
        }
    }

    /**
     * Each helper calls the CrackleAdListener before the CrackleNewAdListener and skips whichever
     * is null, so with both null nothing happens.
     */
    companion object {
        private fun notifyFailedToShow(
            listener: CrackleAdListener?,
            adsError: AdsError,
            listener1: CrackleNewAdListener?
        ) {
            listener?.onAdFailedToShow(adsError)
            listener1?.onAdFailedToShow(adsError)
        }

        private fun notifyDismissed(
            listener: CrackleAdListener?,
            listener1: CrackleNewAdListener?
        ) {
            listener?.onAdDismissed()
            listener1?.onAdDismissed()
        }

        private fun notifyDisplayed(
            listener: CrackleAdListener?,
            listener1: CrackleNewAdListener?
        ) {
            listener?.onAdDisplayed()
            listener1?.onAdDisplayed()
        }

        private fun notifyClicked(listener: CrackleAdListener?, listener1: CrackleNewAdListener?) {
            listener?.onAdClicked()
            listener1?.onAdClicked()
        }

        private fun notifyImpression(listener: CrackleNewAdListener?) {
            listener?.onAdImpression()
        }
    }

}
