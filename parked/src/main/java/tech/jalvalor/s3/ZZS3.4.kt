package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat2
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

// Rewarded and rewarded interstitial load paths of ZZS3, with their
// native ad handlers and paid-event handling.
// Members used here but declared elsewhere in the class:
//   private fun NativeAd.convertToCrackleNativeAd(context: Context): CrackleNativeAd
//   internal val internalErrorMsg: AdsError
//   private fun updatedAdUnitId(adUnitId: String, useTestId: Boolean): String
//   fun getAdManagerAdRequest(floorPrice: Double, extras: Bundle, keyword: String? = null): AdManagerAdRequest
//   val name: String
class ZZS3: SSP {

    companion object {
        /**
         * This mute flag is shared by every instance because it lives in the companion object. It
         * is read when each native AdLoader is built, so a later change affects only later loads.
         */
        private val isFullScreenMuted = AtomicBoolean(false)

        /**
         * This shared native-ad handler is used by the rewarded add-on AdLoader. It queues the ad
         * under AdFormat2.R, unless the fill came from the Crackle adapter.
         */
        private val onNativeAdLoaded = nativeAdLoadedListener@{ failedCount: AtomicInteger,
                                         hasLoadedOrTimedOut: AtomicBoolean,
                                         listener: CrackleNewAdListener,
                                         ssp: ZZS3,
                                         floorPrice: Double,
                                         context: Context,
                                         priority: Int,
                                         placement: String,
                                         paidEventListener: (AdValue) -> Unit,
                                         nativeAd: NativeAd ->
            val mediationAdapterClassname = nativeAd.responseInfo?.mediationAdapterClassName
            // A fill served through the Crackle mediation adapter is treated as a failure and
            // never queued. Queueing it would feed this SDK's own inventory back into its own
            // mediation queue.
            if (mediationAdapterClassname == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                // failedCount starts at the number of parallel requests, and each failure path
                // decrements it once. Only the request that brings it to zero, while nothing has
                // loaded or timed out yet, reports failure, so onAdFailedToLoad fires at most once
                // for the whole group.
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                return@nativeAdLoadedListener
            }
            nativeAd.responseInfo?.log("toString(...)", AdMediationManager, context)
            // The queued CrackleAd carries the caller's floorPrice, and its eCpm is what
            // onAdLoaded reports.
            val crackleAd = CrackleAd(floorPrice, 0, 0)
            AdMediationManager.queueAd(
                context.applicationContext,
                ssp.name,
                AdFormat2.R,
                with(ssp) { nativeAd.convertToCrackleNativeAd(context) },
                if (priority > 0) priority else 55,
                placement,
                crackleAd,
                "",
                true
            )
            // The paid listener is attached after queueAd, so revenue is reported through
            // paidEventListener whenever the queued ad later pays out. The micros value is scaled
            // with 1000000 before the ratio conversion.
            nativeAd.setOnPaidEventListener { adValue ->
                val extractedAdValue = paidEventListener.getAdValueMicros("\$b", adValue, "adValue")
                extractedAdValue.fromCPMToRatio(1000000, paidEventListener)
            }
            // Only the first caller to flip hasLoadedOrTimedOut reports success, so a timeout or
            // another loader that already fired keeps this from calling onAdLoaded a second time.
            // The failedCount > 0 check skips the report once every pending request has been
            // counted down, because failure was then already decided.
            if (hasLoadedOrTimedOut.compareAndSet(false, true) && failedCount.get() > 0) {
                listener.onAdLoaded(crackleAd.eCpm)
            }
        }

        /**
         * Every load function below follows the same pattern. A synchronous throw counts as one
         * failed request, using the same countdown rule as async failures, and the stack trace is
         * then reported. Async results arrive through the load callback, which shares the same
         * counters.
         */
        private fun loadRewardedAd(
            context: Context,
            ssp: ZZS3,
            adUnitId: String,
            useTestIds: Boolean,
            floorPrice: Double,
            extras: Bundle,
            failedCount: AtomicInteger,
            hasLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdListener,
            priority: Int,
            placement: String,
            paidEventListener: (AdValue) -> Unit
        ) {
            try {
                RewardedAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(adUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedAdLoadListener(
                        failedCount,
                        hasLoadedOrTimedOut,
                        listener,
                        context,
                        ssp,
                        floorPrice,
                        priority,
                        placement,
                        paidEventListener
                    ),
                )
            } catch (e: Throwable) {
                // This branch covers only a throw raised while starting the load. Failures
                // delivered later are handled by RewardedAdLoadListener against the same
                // failedCount.
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                // The report goes out after the failure decision, so the listener is notified even
                // if reporting throws.
                ssp.initSDKVersionParam(StringBuilder("ssp=s"), "&core=1.2.6&sv=").reportVersion(
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This loads the interstitial add-on for the rewarded format, using the add-on ad unit id
         * rather than the main one.
         */
        private fun loadAdManagerInterstitial(
            context: Context,
            ssp: ZZS3,
            addOnAdUnitId: String,
            useTestIds: Boolean,
            floorPrice: Double,
            extras: Bundle,
            failedCount: AtomicInteger,
            hasLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdListener,
            priority: Int,
            placement: String,
            paidEventListener: (AdValue) -> Unit
        ) {
            try {
                AdManagerInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(addOnAdUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedAddOnInterstitialLoadListener(
                        failedCount,
                        hasLoadedOrTimedOut,
                        listener,
                        context,
                        ssp,
                        floorPrice,
                        priority,
                        placement,
                        paidEventListener
                    )
                )
            } catch (e: Throwable) {
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                ssp.initSDKVersionParam(StringBuilder("ssp=s"), "&core=1.2.6&sv=").reportVersion(
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This loads a native ad as a rewarded add-on. Fills go to onNativeAdLoaded, while load
         * errors and impressions go to RewardedNativeAdListener.
         */
        private fun loadNativeAdWithAdLoader(
            context: Context,
            ssp: ZZS3,
            addOnAdUnitId: String,
            useTestIds: Boolean,
            floorPrice: Double,
            extras: Bundle,
            failedCount: AtomicInteger,
            hasLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdListener,
            priority: Int,
            placement: String,
            paidEventListener: (AdValue) -> Unit,
            onImpressionListener: () -> Unit,
        ) {
            try {
                AdLoader.Builder(context, ssp.updatedAdUnitId(addOnAdUnitId, useTestIds))
                    .forNativeAd { nativeAd ->
                        onNativeAdLoaded(
                            failedCount,
                            hasLoadedOrTimedOut,
                            listener,
                            ssp,
                            floorPrice,
                            context,
                            priority,
                            placement,
                            paidEventListener,
                            nativeAd
                        )
                    }
                    .withAdListener(
                        RewardedNativeAdListener(
                            failedCount,
                            hasLoadedOrTimedOut,
                            listener,
                            context,
                            onImpressionListener
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder().setVideoOptions(
                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build()
                        ).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT).build()
                    )
                    .build().loadAd(ssp.getAdManagerAdRequest(floorPrice, extras))
            } catch (e: Throwable) {
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                ssp.initSDKVersionParam(StringBuilder("ssp=s"), "&core=1.2.6&sv=").reportVersion(
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This loads the rewarded interstitial add-on for the rewarded format. Its results go to
         * RewardedAddOnRewardedInterstitialLoadListener.
         */
        private fun loadRewardedInterstitialAddOn(
            context: Context,
            ssp: ZZS3,
            addOnAdUnitId: String,
            useTestIds: Boolean,
            floorPrice: Double,
            extras: Bundle,
            failedCount: AtomicInteger,
            hasLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdListener,
            priority: Int,
            placement: String,
            paidEventListener: (AdValue) -> Unit
        ) {
            try {
                RewardedInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(addOnAdUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedAddOnRewardedInterstitialLoadListener(
                        failedCount,
                        hasLoadedOrTimedOut,
                        listener,
                        context,
                        ssp,
                        floorPrice,
                        priority,
                        placement,
                        paidEventListener
                    )
                )
            } catch (e: Throwable) {
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                ssp.initSDKVersionParam(StringBuilder("ssp=s"), "&core=1.2.6&sv=").reportVersion(
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This is the main rewarded interstitial load, using the primary adUnitId.
         */
        private fun loadRewardedInterstitialAd(
            context: Context,
            ssp: ZZS3,
            adUnitId: String,
            useTestIds: Boolean,
            floorPrice: Double,
            extras: Bundle,
            failedCount: AtomicInteger,
            hasLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdListener,
            priority: Int,
            placement: String,
            paidEventListener: (AdValue) -> Unit
        ) {
            try {
                RewardedInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(adUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedInterstitialAdLoadListener(
                        failedCount,
                        hasLoadedOrTimedOut,
                        listener,
                        context,
                        ssp,
                        floorPrice,
                        priority,
                        placement,
                        paidEventListener
                    )
                )
            } catch (e: Throwable) {
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                ssp.initSDKVersionParam(StringBuilder("ssp=s"), "&core=1.2.6&sv=").reportVersion(
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This loads the interstitial add-on for the rewarded interstitial format. Its results are
         * handled by RewardedInterstitialAddOnInterstitialLoadListener.
         */
        private fun loadAdManagerRewardedInterstitial(
            context: Context,
            ssp: ZZS3,
            addOnAdUnitId: String,
            useTestIds: Boolean,
            floorPrice: Double,
            extras: Bundle,
            failedCount: AtomicInteger,
            hasLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdListener,
            priority: Int,
            placement: String,
            paidEventListener: (AdValue) -> Unit
        ) {
            try {
                AdManagerInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(addOnAdUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedInterstitialAddOnInterstitialLoadListener(
                        failedCount,
                        hasLoadedOrTimedOut,
                        listener,
                        context,
                        ssp,
                        floorPrice,
                        priority,
                        placement,
                        paidEventListener
                    )
                )
            } catch (e: Throwable) {
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                ssp.initSDKVersionParam(StringBuilder("ssp=s"), "&core=1.2.6&sv=").reportVersion(
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This mirrors loadNativeAdWithAdLoader for the rewarded interstitial format. Fills are
         * queued as AdFormat2.RI instead of AdFormat2.R.
         */
        private fun loadNativeAdForRewardedInterstitial(
            context: Context,
            ssp: ZZS3,
            addOnAdUnitId: String,
            useTestIds: Boolean,
            floorPrice: Double,
            extras: Bundle,
            failedCount: AtomicInteger,
            hasLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdListener,
            priority: Int,
            placement: String,
            paidEventListener: (AdValue) -> Unit,
            onImpressionListener: () -> Unit,
        ) {
            try {
                AdLoader.Builder(context, ssp.updatedAdUnitId(addOnAdUnitId, useTestIds))
                    .forNativeAd { nativeAd ->
                        onRewardedInterstitialNativeAdLoaded(
                            failedCount,
                            hasLoadedOrTimedOut,
                            listener,
                            ssp,
                            floorPrice,
                            context,
                            priority,
                            placement,
                            paidEventListener,
                            nativeAd
                        )
                    }
                    .withAdListener(
                        RewardedInterstitialNativeAdListener(
                            failedCount,
                            hasLoadedOrTimedOut,
                            listener,
                            context,
                            onImpressionListener
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder().setVideoOptions(
                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build()
                        ).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT).build()
                    )
                    .build().loadAd(ssp.getAdManagerAdRequest(floorPrice, extras))
            } catch (e: Throwable) {
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                ssp.initSDKVersionParam(StringBuilder("ssp=s"), "&core=1.2.6&sv=").reportVersion(
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This matches onNativeAdLoaded except that it queues under AdFormat2.RI. It is declared
         * after the functions that use it, which works because companion properties are
         * initialized before any of those functions can run.
         */
        private val onRewardedInterstitialNativeAdLoaded =
            onRewardedInterstitialNativeAdLoaded@{ failedCount: AtomicInteger,
              hasLoadedOrTimedOut: AtomicBoolean,
              listener: CrackleNewAdListener,
              ssp: ZZS3,
              floorPrice: Double,
              context: Context,
              priority: Int,
              placement: String,
              paidEventListener: (AdValue) -> Unit,
              nativeAd: NativeAd ->
                val mediationAdapterClassname = nativeAd.responseInfo?.mediationAdapterClassName
                // As in the rewarded handler, a fill from the Crackle adapter counts as one failed
                // request and is not queued.
                if (mediationAdapterClassname == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                    if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                        listener.onAdFailedToLoad(ssp.internalErrorMsg)
                    }
                    return@onRewardedInterstitialNativeAdLoaded
                }
                nativeAd.responseInfo?.log("toString(...)", AdMediationManager, context)
                val crackleAd = CrackleAd(floorPrice, 0, 0)
                AdMediationManager.queueAd(
                    context.applicationContext,
                    ssp.name,
                    AdFormat2.RI,
                    with(ssp) { nativeAd.convertToCrackleNativeAd(context) },
                    if (priority > 0) priority else 55,
                    placement,
                    crackleAd,
                    "",
                    true
                )
                nativeAd.setOnPaidEventListener { adValue ->
                    val extractedAdValue = paidEventListener.getAdValueMicros("\$b", adValue, "adValue")
                    extractedAdValue.fromCPMToRatio(1000000, paidEventListener)
                }
                // The compare-and-set keeps onAdLoaded to a single call across every parallel
                // request and the timeout. No report is made once failedCount has already reached
                // zero.
                if (hasLoadedOrTimedOut.compareAndSet(false, true)
                    && failedCount.get() > 0
                ) {
                    listener.onAdLoaded(crackleAd.eCpm)
                }
            }
    }
}
