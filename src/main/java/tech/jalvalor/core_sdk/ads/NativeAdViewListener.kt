/*
 * Handles the events of one native ad view load, carrying the requested list of AdFormat units and
 * optional AdPlacement options. A success clears the request count, caches the bid, fires onLoaded
 * when showOnLoad is set, then sets the shared loaded flag. A failure picks CrackleAdLoader calls
 * by placement and loadType. In every branch the flag is then set only for loadType 1, and the
 * failure is recorded last. Impressions are ignored. Clicks are tracked with the placement
 * options.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.cacheBid
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class NativeAdViewListener(
    private val adId: String,
    private val adParams: AdResult,
    private val placement: String,
    private val showOnLoad: Boolean,
    private val onLoaded: () -> Unit,
    private val loaded: AtomicBoolean,
    private val adConfig: AdUnitInfo,
    private val loadStartTime: Long,
    private val context: Context,
    private val units: List<AdFormat>,
    private val cacheEnabled: Boolean,
    private val ratio: Double,
    private val slotIndex: Int,
    private val priority: Int,
    private val maxAttempts: Int,
    private val bidEnabled: Boolean,
    private val tag: String,
    private val sequence: Int,
    private val loadOptions: AdPlacement?
) : CrackleNewAdViewAdListener {
    override fun onAdImpression() {
    }

    override fun onAdClicked() {
        // Unlike AdViewListener, this passes the placement options to click tracking.
        SdkStore.trackClick(context, placement, loadOptions)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // With placement "13", only finishUnifiedLoad runs, whatever the loadType. It gets the
        // units list but not the loaded flag.
        if (placement == "13") {
            CrackleAdLoader.finishUnifiedLoad(
                context,
                units,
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
            // For loadType 1 the count-checked load runs in addition to onUnifiedSspDone, not in
            // its place.
            if (adConfig.loadType == 1) {
                CrackleAdLoader.onUnifiedSspTimeout(
                    loaded, placement, context, units, adConfig, adId,
                    cacheEnabled, ratio, showOnLoad, onLoaded, slotIndex,
                    priority, maxAttempts, adParams,
                    bidEnabled,
                    tag,
                    sequence,
                    loadOptions
                )
            }
            // Runs for every placement except "13", whatever the loadType, without the loaded
            // flag.
            CrackleAdLoader.onUnifiedSspDone(
                context, units, adConfig, adId,
                cacheEnabled, ratio, showOnLoad, onLoaded, slotIndex,
                priority, maxAttempts, adParams,
                bidEnabled,
                tag,
                sequence,
                loadOptions
            )
        }

        // Set after the loader calls, so onUnifiedSspTimeout sees the flag's earlier value.
        if (adConfig.loadType == 1) {
            loaded.set(true)
        }

        SdkStore.trackFailedLoad(
            loadStartTime,
            adConfig.adUnitId,
            placement
        )
    }

    override fun onAdLoaded(crackleAd: CrackleAd) {
        // The request count is cleared and the bid cached before the callback, so both are done
        // even if onLoaded throws.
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
}
