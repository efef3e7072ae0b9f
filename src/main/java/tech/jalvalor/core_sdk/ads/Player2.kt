/*
 * Turns the lifecycle callbacks of one ad load into SDK bookkeeping and forwarded notifications. A
 * successful load clears the request count and caches the bid. A failed load hands the captured
 * parameters to one of CrackleAppOpenAd's retry or fallback loaders. Dismissal and show failure
 * start a reload when the unit is not cached. Display, dismissal, click, impression and
 * show-failure events reach the optional listeners on the main thread.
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
 * Most constructor values are only passed through to CrackleAppOpenAd calls. isLoaded is shared:
 * this class sets it and hands it to retryNextSsp, but never reads it.
 */
class Player2(
    private val adId: String,
    private val config: AdResult,
    private val adFormat: String,
    private val invokeOnLoad: Boolean,
    private val onLoaded: () -> Unit,
    private val isLoaded: AtomicBoolean,
    private val adInfo: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val reloadEnabled: Boolean,
    private val price: Double,
    private val level: Int,
    private val priority: Int,
    private val retryCount: Int,
    private val autoShow: Boolean,
    private val placement: String,
    private val order: Int,
    private val adSettings: AdPlacement?,
    private val listener: CrackleAdListener?,
    private val newListener: CrackleNewAdListener?
) : CrackleNewAdListener {
    /**
     * When invokeOnLoad is true, onLoaded runs before this listener sets isLoaded. Load time is
     * tracked last.
     */
    override fun onAdLoaded(price: Double) {
        RequestCounter.clear(adId)
        config.cacheBid(adFormat)
        if (invokeOnLoad) onLoaded.invoke()
        isLoaded.set(true)
        SdkStore.trackLoadTime(startTime, invokeOnLoad, adInfo.adUnitId, adFormat)
    }

    /**
     * A format of "13" goes to loadWithFallback. Any other format goes to checkFrequencyAndLoad,
     * which runs after retryNextSsp when loadType is 1.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        if (adFormat == "13") {
            CrackleAppOpenAd.loadWithFallback(
                context, adInfo, adId, reloadEnabled, price, invokeOnLoad, onLoaded,
                level, priority, retryCount, config, autoShow, placement, order, adSettings
            )
        } else {
            if (adInfo.loadType == 1) {
                CrackleAppOpenAd.retryNextSsp(
                    isLoaded, adFormat, context, adInfo, adId, reloadEnabled, price, invokeOnLoad, onLoaded,
                    level, priority, retryCount, config, autoShow, placement, order, adSettings
                )
            }
            CrackleAppOpenAd.checkFrequencyAndLoad(
                context, adInfo, adId, reloadEnabled, price, invokeOnLoad, onLoaded,
                level, priority, retryCount, config, autoShow, placement, order, adSettings
            )
        }
        // This follows either branch, so a loadType 1 unit is flagged as loaded after a failure as
        // well.
        if (adInfo.loadType == 1) isLoaded.set(true)
        SdkStore.trackFailedLoad(startTime, adInfo.adUnitId, adFormat)
    }

    /**
     * Counts the impression against the unit's frequency cap before notifying.
     */
    override fun onAdDisplayed() {
        AdUnitLoader.postImpression(adInfo.frequencyCap, adInfo.adUnitId)
        SdkExecutors.runOnMainThread { notifyDisplayed(listener, newListener) }
    }

    /**
     * adId fills the third load argument, where LoadAndCacheAdReference3 passes a fresh timestamp
     * string.
     */
    override fun onAdDismissed() {
        if (AdCacheManager.isAdUnitNotCached(adInfo)) {
            CrackleAppOpenAd.load(
                context,
                adInfo,
                adId,
                reloadEnabled,
                price
            )
        }
        SdkExecutors.runOnMainThread {
            notifyDismissed(listener, newListener)
        }
    }

    override fun onAdClicked() {
        SdkExecutors.runOnMainThread { notifyClicked(listener, newListener) }
        SdkStore.trackClick(context, adFormat, adSettings)
    }

    /**
     * Impressions reach only newListener; the legacy listener gets no impression call.
     */
    override fun onAdImpression() {
        SdkExecutors.runOnMainThread { notifyImpression(newListener) }
    }

    /**
     * Uses the same cache check and reload as onAdDismissed.
     */
    override fun onAdFailedToShow(adsError: AdsError) {
        if (AdCacheManager.isAdUnitNotCached(adInfo)) {
            CrackleAppOpenAd.load(
                context,
                adInfo,
                adId,
                reloadEnabled,
                price
            )
        }
        SdkExecutors.runOnMainThread { notifyFailedToShow(listener, adsError, newListener) }
    }

    /**
     * Each helper calls the legacy listener before the new one and skips any that is null.
     */
    companion object {

        private fun notifyFailedToShow(
            listener: CrackleAdListener?,
            adsError: AdsError,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdFailedToShow(adsError)
            newListener?.onAdFailedToShow(adsError)
        }

        private fun notifyDismissed(
            listener: CrackleAdListener?,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdDismissed()
            newListener?.onAdDismissed()
        }

        private fun notifyDisplayed(
            listener: CrackleAdListener?,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdDisplayed()
            newListener?.onAdDisplayed()
        }

        private fun notifyClicked(
            listener: CrackleAdListener?,
            newListener: CrackleNewAdListener?
        ) {
            listener?.onAdClicked()
            newListener?.onAdClicked()
        }

        private fun notifyImpression(newListener: CrackleNewAdListener?) {
            newListener?.onAdImpression()
        }
    }
}
