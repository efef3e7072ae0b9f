/*
 * Handles the events of one interstitial load request and forwards display events to the host's
 * two optional listeners on the main thread. Each of listener and newListener may be null, and a
 * null one is skipped. Dismissal and failed shows start a new load of the unit when AdCacheManager
 * reports it uncached. Load results follow the same shared loaded-flag rules as the view
 * listeners. On a failed load, the placement and loadType choose which CrackleInterstitialAd
 * fallback calls run.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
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

internal class InterstitialListener(
    private val adId: String,
    private val adParams: AdResult,
    private val placement: String,
    private val showOnLoad: Boolean,
    private val onLoaded: () -> Unit,
    private val loaded: AtomicBoolean,
    private val adConfig: AdUnitInfo,
    private val loadStartTime: Long,
    private val context: Context,
    private val cacheEnabled: Boolean,
    private val ratio: Double,
    private val slotIndex: Int,
    private val priority: Int,
    private val maxAttempts: Int,
    private val bidEnabled: Boolean,
    private val tag: String,
    private val sequence: Int,
    private val loadOptions: AdPlacement?,
    private val listener: CrackleAdListener?,
    private val newListener: CrackleNewAdListener?
) : CrackleNewAdListener {
    override fun onAdImpression() {
        // Dispatch callbacks to the main thread
        SdkExecutors.runOnMainThread {
            // Only newListener has an impression callback; the older listener is not told.
            newListener?.onAdImpression()
        }
    }

    override fun onAdClicked() {
        // Dispatch callbacks to the main thread
        SdkExecutors.runOnMainThread {
            listener?.onAdClicked()
            newListener?.onAdClicked()
        }
        // Tracking runs on the calling thread right after the main-thread work is posted, without
        // waiting for it.
        SdkStore.trackClick(context, placement, loadOptions)
    }

    override fun onAdDismissed() {
        // The reload starts before the host listeners hear of the dismissal, and only when the
        // unit is not already cached.
        if (AdCacheManager.isAdUnitNotCached(adConfig)) {
            CrackleInterstitialAd.loadAdUnit(context, adConfig, adId, cacheEnabled, ratio)

        }

        SdkExecutors.runOnMainThread {
            listener?.onAdDismissed()
            newListener?.onAdDismissed()
        }
    }

    override fun onAdDisplayed() {
        // The impression is counted against the unit's frequencyCap before the host listeners are
        // notified.
        AdUnitLoader.postImpression(adConfig.frequencyCap, adConfig.adUnitId)
        // Dispatch callbacks to the main thread
        SdkExecutors.runOnMainThread {
            listener?.onAdDisplayed()
            newListener?.onAdDisplayed()
        }
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // Reload rule as for dismissal; the show error is not passed to the reload.
        if (AdCacheManager.isAdUnitNotCached(adConfig)) {
            CrackleInterstitialAd.loadAdUnit(context, adConfig, adId, cacheEnabled, ratio)

        }
        SdkExecutors.runOnMainThread {
            listener?.onAdFailedToShow(adsError)
            newListener?.onAdFailedToShow(adsError)
        }
    }

    override fun onAdLoaded(ts: Double) {
        // The request count for adId is cleared and the bid cached before any callback runs. The
        // ts argument is not used.
        RequestCounter.clear(adId)
        adParams.cacheBid(placement)
        // onLoaded fires only with showOnLoad, and always before loaded becomes true.
        if (showOnLoad) onLoaded()
        loaded.set(true)

        SdkStore.trackLoadTime(
            loadStartTime,
            showOnLoad,
            adConfig.adUnitId,
            placement
        )
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // With placement "13", only loadFallbackSsp runs, whatever the loadType. The loaded flag
        // is not passed to it.
        if (placement == "13") {
            CrackleInterstitialAd.loadFallbackSsp(
                context,
                adConfig,
                adId,
                cacheEnabled,
                ratio,
                showOnLoad,
                onLoaded,
                slotIndex,
                priority,
                maxAttempts,
                adParams,
                bidEnabled,
                tag,
                sequence,
                loadOptions
            )
        } else {
            // With loadType 1, loadSspForAdUnitFallback gets the shared loaded flag and runs
            // before loadFallbackWhenAllFailed; both run.
            if (adConfig.loadType == 1) {
                CrackleInterstitialAd.loadSspForAdUnitFallback(
                    loaded, placement, context, adConfig, adId,
                    cacheEnabled, ratio, showOnLoad, onLoaded, slotIndex,
                    priority, maxAttempts, adParams,
                    bidEnabled,
                    tag,
                    sequence,
                    loadOptions
                )
            }
            // Runs for every placement except "13", whatever the loadType.
            CrackleInterstitialAd.loadFallbackWhenAllFailed(
                context,
                adConfig,
                adId,
                cacheEnabled,
                ratio,
                showOnLoad,
                onLoaded,
                slotIndex,
                priority,
                maxAttempts,
                adParams,
                bidEnabled,
                tag,
                sequence,
                loadOptions
            )
        }

        if (adConfig.loadType == 1) {
            // Set only after the fallback calls, so they see the flag's earlier value. For other
            // loadTypes the flag stays unchanged on failure.
            loaded.set(true)
        }

        // The failure is recorded last, with the start time, in every branch.
        SdkStore.trackFailedLoad(
            loadStartTime,
            adConfig.adUnitId,
            placement
        )
    }
}
