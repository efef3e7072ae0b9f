/*
 * Handles the events of one ad view load request and records them through SdkStore. On failure,
 * every request-scoped constructor value is passed unchanged to CrackleAdLoader. The loaded
 * AtomicBoolean is shared with the caller. A success always sets it. A failure sets it only when
 * the unit's loadType is 1, and only after the loader calls have run. Impressions are ignored.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.RequestCounter
import tech.jalvalor.core_sdk.core.cacheBid
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class AdViewListener(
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
    private val sequence: Int
) : CrackleNewAdViewAdListener {
    override fun onAdImpression() {
    }

    override fun onAdClicked() {
        // Clicks are recorded with a null third argument, because this listener has no placement
        // options.
        SdkStore.trackClick(context, placement, null)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // With loadType 1, onNativeSspTimeout gets the shared loaded flag and runs before
        // onNativeSspDone, so both loader calls run for that loadType.
        if (adConfig.loadType == 1) {
            CrackleAdLoader.onNativeSspTimeout(
                loaded, placement, context, adConfig, adId,
                cacheEnabled, ratio, showOnLoad, onLoaded, slotIndex,
                priority, maxAttempts, adParams,
                bidEnabled,
                tag,
                sequence
            )
        }
        // Runs on every failure, whatever the loadType, and does not receive the loaded flag.
        CrackleAdLoader.onNativeSspDone(
            context, adConfig, adId,
            cacheEnabled, ratio, showOnLoad,
            onLoaded, sequence, maxAttempts
        )
        if (adConfig.loadType == 1) {
            // Set only after both loader calls, so they still see the flag's earlier value.
            loaded.set(true)
        }
        SdkStore.trackFailedLoad(
            loadStartTime,
            adConfig.adUnitId,
            placement
        )
    }

    override fun onAdLoaded(crackleAd: CrackleAd) {
        // The request count for adId is cleared and the bid cached under this placement before any
        // callback runs.
        RequestCounter.clear(adId)
        adParams.cacheBid(placement)
        // onLoaded fires only when showOnLoad was requested, and always before loaded becomes
        // true.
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
