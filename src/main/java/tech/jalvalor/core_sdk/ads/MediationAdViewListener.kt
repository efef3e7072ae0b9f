/*
 * Handles one SSP's load result inside the mediation ad-view chain. On failure it hands every
 * chain argument, unchanged, to the next loader step, so attempt, position and depth carry over.
 * On success it caches this source's bid. The shared isFinished flag marks when the chain may
 * stop, and SdkStore records each load outcome, timed from startTime.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.RequestCounter
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.cacheBid
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Every field comes from the loader call that built this listener and is passed back as it stands
 * to the next loader step.
 */
class MediationAdViewListener(
    val requestId: String,
    val adResult: AdResult,
    val sourceId: String,
    val notifyOnLoad: Boolean,
    val onLoaded: () -> Unit,
    val isFinished: AtomicBoolean,
    val adUnitInfo: AdUnitInfo,
    val startTime: Long,
    val context: Context,
    val adFormats: List<AdFormat>,
    val preload: Boolean,
    val floorPrice: Double,
    val loadStarted: AtomicBoolean,
    val onFailed: () -> Unit,
    val attempt: Int,
    val position: Int,
    val depth: Int,
    val isFallback: Boolean,
    val tag: String,
    val maxAttempts: Int,
    val placement: AdPlacement?
) : CrackleNewAdViewAdListener {
    override fun onAdFailedToLoad(adsError: AdsError) {
        // A failure from source "13" takes the fallback path instead of the regular SSP sequence.
        if (sourceId == "13") {
            CrackleMediationAdView.AdLoader2.loadNextFallback(context, adFormats, adUnitInfo, requestId, preload, floorPrice, notifyOnLoad, loadStarted, onLoaded, onFailed, attempt, position, depth, adResult, isFallback, tag, maxAttempts, placement)
        } else {
            if (adUnitInfo.loadType == 1) {
                // With loadType 1, tryNextSsp runs first, and loadFromSspSequence then runs as
                // well.
                CrackleMediationAdView.AdLoader2.tryNextSsp(isFinished, sourceId, context, adFormats, adUnitInfo, requestId, preload, floorPrice, notifyOnLoad, loadStarted, onLoaded, onFailed, attempt, position, depth, adResult, isFallback, tag, maxAttempts, placement)
            }
            CrackleMediationAdView.AdLoader2.loadFromSspSequence(context, adFormats, adUnitInfo, requestId, preload, floorPrice, notifyOnLoad, loadStarted, onLoaded, onFailed, attempt, position, depth, adResult, isFallback, tag, maxAttempts, placement)
        }
        // isFinished is set only after the next loader step has been started.
        if (adUnitInfo.loadType == 1) {
            isFinished.set(true)
        }
        SdkStore.trackFailedLoad(startTime, adUnitInfo.adUnitId, sourceId)
    }

    override fun onAdLoaded(crackleAd: CrackleAd) {
        // Success ends the request: its counter is cleared before the bid is cached under this
        // source.
        RequestCounter.clear(requestId)
        adResult.cacheBid(sourceId)
        if (notifyOnLoad) {
            onLoaded()
        }
        isFinished.set(true)
        SdkStore.trackLoadTime(startTime, notifyOnLoad, adUnitInfo.adUnitId, sourceId)
    }

    override fun onAdClicked() {
        SdkStore.trackClick(context, sourceId, placement)
    }

    override fun onAdImpression() {}
}
