/*
 * Receives the outcome of one ad view load request and decides what happens next. Success clears
 * the unit's request counter, caches the bid under the placement, may run onLoadCallback and sets
 * the caller's loadedFlag. Failure hands the same request arguments back to CrackleAdView to
 * continue loading, then records the failure. loadedFlag is shared with the caller and with
 * tryNextSsp, and clicks are the only display event that is tracked.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.cacheBid
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Every value except startTime is passed on unchanged when a load fails, loadAttempt included;
 * placement and loadedFlag go only to tryNextSsp.
 */
internal class LoadRequestHandle(
    private val adUnitId: String,
    private val adMetrics: AdResult,
    private val placement: String,
    private val invokeOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adConfig: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val adSources: List<AdFormat>,
    private val isRewarded: Boolean,
    private val price: Double,
    private val showFlag: AtomicBoolean,
    private val onFailCallback: () -> Unit,
    private val loadAttempt: Int,
    private val maxAttempts: Int,
    private val retryDelay: Int,
    private val isTest: Boolean,
    private val requestId: String,
    private val adType: Int,
    private val adParams: AdPlacement?
) : CrackleNewAdViewAdListener {

    /**
     * The flag is set after the optional callback whether or not invokeOnLoad is true, and load
     * time is then recorded with adConfig.b, not adUnitId.
     */
    override fun onAdLoaded(crackleAd: CrackleAd) {
        RequestCounter.clear(adUnitId)
        adMetrics.cacheBid(placement)

        if (invokeOnLoad) {
            onLoadCallback.invoke()
        }
        loadedFlag.set(true)
        SdkStore.trackLoadTime(startTime, invokeOnLoad, adConfig.b, placement)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Placement "13" goes only to loadWithFallback. Every other placement reaches loadIfSlotFree.
        if (placement == "13") {
            CrackleAdView.loadWithFallback(
                context,
                adSources,
                adConfig,
                adUnitId,
                isRewarded,
                price,
                invokeOnLoad,
                showFlag,
                onLoadCallback,
                onFailCallback,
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
            // There is no else, so when t is 1 tryNextSsp runs and loadIfSlotFree still runs
            // after it.
            if (adConfig.t == 1) {
                CrackleAdView.tryNextSsp(
                    loadedFlag,
                    placement,
                    context,
                    adSources,
                    adConfig,
                    adUnitId,
                    isRewarded,
                    price,
                    invokeOnLoad,
                    showFlag,
                    onLoadCallback,
                    onFailCallback,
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

            CrackleAdView.loadIfSlotFree(
                context,
                adSources,
                adConfig,
                adUnitId,
                isRewarded,
                price,
                invokeOnLoad,
                showFlag,
                onLoadCallback,
                onFailCallback,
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

        // Example: placement "7" with t 1 runs tryNextSsp, then loadIfSlotFree, then sets the
        // flag; placement "13" with t 1 runs only loadWithFallback but still sets it; with t 0 the
        // flag is left untouched on failure.
        if (adConfig.t == 1) {
            loadedFlag.set(true)
        }
        // The failure is recorded after the retry calls return, keyed by adConfig.b and placement.
        SdkStore.trackFailedLoad(startTime, adConfig.b, placement)

    }

    override fun onAdImpression() = Unit

    /**
     * Clicks are tracked with the placement and adParams, which may be null.
     */
    override fun onAdClicked() {
        SdkStore.trackClick(context, placement, adParams)
    }

}
