/*
 * Starts Google Mobile Ads load requests for several full-screen formats and turns their results
 * into entries queued with AdMediationManager. A shared counter and a shared flag coordinate
 * success and failure across requests that run side by side. Each load task builds the ad unit id
 * and request through the ssp instance and hands the AtomicInteger of outstanding requests and the
 * AtomicBoolean of completion to its callback. If starting the load throws, the task decrements
 * the counter itself and reports the stack trace. The two native paths convert the loaded
 * NativeAd, queue it, pass revenue to paidEventCallback and claim the flag so the listener hears
 * of success once.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

// Private helpers that load rewarded, interstitial and rewarded interstitial ads through the
// Google Mobile Ads SDK, including their native-ad callbacks and paid-event reporting.
class ZZS17 : SSP {

    /**
     * Holds the shared mute flag and the load entry points; every method takes its ssp instance,
     * counter and flag as arguments rather than reading per-instance state.
     */
    companion object {
        /**
         * Read each time native video options are built, so native video creatives start muted
         * only while this holds true; being atomic, it can be read from any thread without
         * locking.
         */
        private val isFullScreenMuted = AtomicBoolean(false)

        /**
         * Starts one rewarded ad load; the outcome arrives later through RewardedAdLoadListener,
         * which gets the same counter, flag and listener so it can take part in the shared success
         * or failure decision.
         */
        private fun loadRewardedAdTask(
            context: Context,
            ssp: ZZS17,
            adUnitId: String,
            isTest: Boolean,
            eCpm: Double,
            bundle: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit
        ) {
            // The try covers only the synchronous start of the load, including building the ad
            // unit id and request; failures the SDK reports later go to the callback instead.
            try {
                RewardedAd.load(
                    context,
                    ssp.updatedAdUnitId(adUnitId, isTest),
                    ssp.getAdManagerAdRequest(eCpm, bundle),
                    RewardedAdLoadListener(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        ssp,
                        eCpm,
                        priority,
                        tag,
                        paidEventCallback,
                    )
                )
            } catch (th: Throwable) {
                // A throw counts as this request failing: the counter of outstanding requests
                // drops by one, and only the request that brings it to zero reports failure, and
                // only if the flag is still unset. With a count of 2 the result is 1 and nothing
                // is reported; with a count of 1 it reaches 0 and onAdFailedToLoad fires unless an
                // ad already loaded or the wait timed out.
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                // The error is reported whether or not the failure callback fired, with the stack
                // trace tagged by this ssp's name and the build's version name.
                AdMediationManager.reportSdkVersionOnError(
                    "ssp=s${ssp.name}&core=1.2.6&sv=${BuildConfig.VERSION_NAME}&av=1.2.6.3",
                    th.stackTraceToString()
                )
            }
        }

        /**
         * Same shape as the rewarded task, but it loads an Ad Manager interstitial and routes the
         * result to AdManagerInterstitialLoadCallback.
         */
        private fun loadInterstitialAdTask(
            context: Context,
            ssp: ZZS17,
            adUnitForAddOn: String,
            isTest: Boolean,
            eCpm: Double,
            bundle: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit
        ) {
            try {
                AdManagerInterstitialAd.load(
                    context,
                    ssp.updatedAdUnitId(adUnitForAddOn, isTest),
                    ssp.getAdManagerAdRequest(eCpm, bundle),
                    AdManagerInterstitialLoadCallback(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        ssp,
                        eCpm,
                        priority,
                        tag,
                        paidEventCallback,
                    )
                )
            } catch (th: Throwable) {
                // Same last-one-reports rule as the rewarded task, so the counter has to equal the
                // number of requests started before any of them can fail, or an early failure
                // would be reported too soon.
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                AdMediationManager.reportSdkVersionOnError(
                    "ssp=s${ssp.name}&core=1.2.6&sv=${BuildConfig.VERSION_NAME}&av=1.2.6.3",
                    th.stackTraceToString()
                )
            }
        }

        /**
         * Loads a native ad with an AdLoader; unlike the full-screen tasks, success is handled
         * inline by onNativeAdLoaded, while SDK-level events go to InterstitialAdListener, which
         * also receives onLoad.
         */
        private fun loadNativeAdTask(
            context: Context,
            ssp: ZZS17,
            adUnitForAddOn: String,
            isTest: Boolean,
            eCpm: Double,
            bundle: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit,
            onLoad: () -> Unit
        ) {
            try {
                // forNativeAd registers the success path, and the request is sent only by loadAd
                // at the end of this builder chain, after the listener and native options are
                // attached. Start-muted follows isFullScreenMuted at build time, and the AdChoices
                // badge goes in the bottom-right corner.
                AdLoader.Builder(context, ssp.updatedAdUnitId(adUnitForAddOn, isTest)).forNativeAd {
                    // The loaded NativeAd arrives as it and is passed on with every coordination
                    // argument unchanged.
                    onNativeAdLoaded(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        ssp,
                        eCpm,
                        context,
                        priority,
                        tag,
                        paidEventCallback,
                        it
                    )
                }.withAdListener(
                    InterstitialAdListener(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        onLoad,
                    )
                ).withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(
                            VideoOptions.Builder()
                                .setStartMuted(isFullScreenMuted.get())
                                .build()
                        )
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                        .build(),
                ).build().loadAd(
                    ssp.getAdManagerAdRequest(
                        eCpm,
                        bundle,
                    ),
                )
            } catch (th: Throwable) {
                // A throw while building or starting the loader counts as one failed request under
                // the same counter rule.
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                AdMediationManager.reportSdkVersionOnError(
                    "ssp=s${ssp.name}&core=1.2.6&sv=${BuildConfig.VERSION_NAME}&av=1.2.6.3",
                    th.stackTraceToString()
                )
            }
        }

        /**
         * Handles a native ad for format R. It rejects ads served through the named mediation
         * adapter class. Otherwise it queues the converted ad, attaches revenue reporting and
         * claims the success flag.
         */
        private fun onNativeAdLoaded(
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            ssp: ZZS17,
            eCpm: Double,
            context: Context,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit,
            nativeAd: NativeAd,
        ) {
            // An ad whose response names this adapter class is treated as a failed request rather
            // than queued; a null responseInfo makes the comparison false, so such an ad goes on
            // to be queued.
            if (nativeAd.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                // Returning here skips queueing, the paid-event listener and the success flag, so
                // a rejected ad never counts as a load.
                return
            }
            // Response info is logged only when present.
            nativeAd.responseInfo?.let { AdMediationManager.logResponseInfo(it.toString(), context) }
            // The queued entry carries the eCpm passed in by the caller, not a price read from the
            // ad; the two zero arguments are passed as they stand.
            val crackleAd = CrackleAd(
                eCpm,
                0,
                0,
            )
            // Passes the application context rather than the caller's and queues under format R. A
            // priority of zero or below falls back to 55, so a caller passing 0 gets 55 while 10
            // stays 10.
            AdMediationManager.queueAd(
                context.applicationContext,
                ssp.name,
                AdFormat.R,
                with(ssp) {
                    // convertToCrackleNativeAd is an extension declared on the ssp type, so
                    // with(ssp) brings it into scope for this call.
                    nativeAd.convertToCrackleNativeAd(
                        context,
                    )
                },
                if (priority > 0) priority else 55,
                tag,
                crackleAd,
                "",
                true,
            )
            // Revenue arrives in micros and is divided by 1,000,000 before reaching
            // paidEventCallback, so 2,500,000 micros becomes 2.5.
            nativeAd.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros.toDouble() / 1000000)
            }
            // compareAndSet lets only the first successful ad among all requests sharing this flag
            // go on to notify; later ads are still queued but raise no second onAdLoaded.
            if (hasAdLoadedOrTimedOut.compareAndSet(false, true)) {
                // Success is announced only while the counter is above zero. If failures have
                // already driven it to 0, the failure callback fired while the flag was unset, so
                // skipping here keeps a success from following a reported failure.
                if (adFailedCounter.get() > 0) {
                    // Reports the eCpm stored in crackleAd, which is the caller's value.
                    crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                }
            }
        }

        /**
         * Loads a rewarded interstitial whose result goes to
         * RewardedInterstitialAddOnLoadCallback; apart from that callback class and the parameter
         * name, it matches loadRewardedInterstitialTask.
         */
        private fun loadRewardedInterstitialAddOnTask(
            context: Context,
            ssp: ZZS17,
            adUnitForAddOn: String,
            isTest: Boolean,
            eCpm: Double,
            bundle: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit
        ) {
            try {
                RewardedInterstitialAd.load(
                    context,
                    ssp.updatedAdUnitId(adUnitForAddOn, isTest),
                    ssp.getAdManagerAdRequest(eCpm, bundle),
                    RewardedInterstitialAddOnLoadCallback(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        ssp,
                        eCpm,
                        priority,
                        tag,
                        paidEventCallback,
                    )
                )
            } catch (th: Throwable) {
                // Same counting rule as the other tasks: the request that takes the counter to
                // zero reports failure unless the flag is already set.
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                AdMediationManager.reportSdkVersionOnError(
                    "ssp=s${ssp.name}&core=1.2.6&sv=${BuildConfig.VERSION_NAME}&av=1.2.6.3",
                    th.stackTraceToString()
                )
            }
        }

        /**
         * Rewarded interstitial load that hands its result to RewardedInterstitialLoadCallback
         * with the same counter, flag and listener.
         */
        private fun loadRewardedInterstitialTask(
            context: Context,
            ssp: ZZS17,
            adUnitId: String,
            isTest: Boolean,
            eCpm: Double,
            bundle: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit
        ) {
            try {
                RewardedInterstitialAd.load(
                    context,
                    ssp.updatedAdUnitId(adUnitId, isTest),
                    ssp.getAdManagerAdRequest(eCpm, bundle),
                    RewardedInterstitialLoadCallback(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        ssp,
                        eCpm,
                        priority,
                        tag,
                        paidEventCallback,
                    )
                )
            } catch (th: Throwable) {
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                AdMediationManager.reportSdkVersionOnError(
                    "ssp=s${ssp.name}&core=1.2.6&sv=${BuildConfig.VERSION_NAME}&av=1.2.6.3",
                    th.stackTraceToString()
                )
            }
        }

        /**
         * Ad Manager interstitial load that differs from loadInterstitialAdTask only in handing
         * results to AdManagerInterstitialRiLoadCallback.
         */
        private fun loadInterstitialRiTask(
            context: Context,
            ssp: ZZS17,
            adUnitForAddOn: String,
            isTest: Boolean,
            eCpm: Double,
            bundle: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit
        ) {
            try {
                AdManagerInterstitialAd.load(
                    context,
                    ssp.updatedAdUnitId(adUnitForAddOn, isTest),
                    ssp.getAdManagerAdRequest(eCpm, bundle),
                    AdManagerInterstitialRiLoadCallback(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        ssp,
                        eCpm,
                        priority,
                        tag,
                        paidEventCallback,
                    )
                )
            } catch (th: Throwable) {
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                AdMediationManager.reportSdkVersionOnError(
                    "ssp=s${ssp.name}&core=1.2.6&sv=${BuildConfig.VERSION_NAME}&av=1.2.6.3",
                    th.stackTraceToString()
                )
            }
        }

        /**
         * Native load with the same builder chain as loadNativeAdTask, except that success goes to
         * onRiNativeAdLoaded and SDK events go to InterstitialImpressionListener.
         */
        private fun loadNativeRiAdTask(
            context: Context,
            ssp: ZZS17,
            adUnitForAddOn: String,
            isTest: Boolean,
            eCpm: Double,
            bundle: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit,
            onLoad: () -> Unit
        ) {
            try {
                // Muting and AdChoices placement are set exactly as in the other native path.
                AdLoader.Builder(context, ssp.updatedAdUnitId(adUnitForAddOn, isTest)).forNativeAd {
                    onRiNativeAdLoaded(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        ssp,
                        eCpm,
                        context,
                        priority,
                        tag,
                        paidEventCallback,
                        it
                    )
                }.withAdListener(
                    InterstitialImpressionListener(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        onLoad,
                    )
                ).withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(
                            VideoOptions.Builder()
                                .setStartMuted(isFullScreenMuted.get())
                                .build()
                        )
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                        .build(),
                ).build().loadAd(
                    ssp.getAdManagerAdRequest(
                        eCpm,
                        bundle,
                    ),
                )
            } catch (th: Throwable) {
                // A throw counts as one failed request and is reported the same way as in the
                // other tasks.
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                AdMediationManager.reportSdkVersionOnError(
                    "ssp=s${ssp.name}&core=1.2.6&sv=${BuildConfig.VERSION_NAME}&av=1.2.6.3",
                    th.stackTraceToString()
                )
            }
        }

        /**
         * Mirrors onNativeAdLoaded step for step, except that the entry is queued under
         * AdFormat.RI.
         */
        private fun onRiNativeAdLoaded(
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            ssp: ZZS17,
            eCpm: Double,
            context: Context,
            priority: Int,
            tag: String,
            paidEventCallback: (Double) -> Unit,
            nativeAd: NativeAd,
        ) {
            // Ads served through this adapter class are turned away as failed requests here as
            // well.
            if (nativeAd.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                if (adFailedCounter.decrementAndGet() == 0
                    && !hasAdLoadedOrTimedOut.get()
                ) crackleNewAdListener.onAdFailedToLoad(ssp.internalErrorMsg)
                // The early return leaves the flag untouched, so another request can still report
                // success.
                return
            }
            nativeAd.responseInfo?.let { AdMediationManager.logResponseInfo(it.toString(), context) }
            val crackleAd = CrackleAd(
                eCpm,
                0,
                0,
            )
            // Same queueing as the R path, including the fallback priority of 55 for zero or
            // negative values, but under format RI.
            AdMediationManager.queueAd(
                context.applicationContext,
                ssp.name,
                AdFormat.RI,
                with(ssp) {
                    nativeAd.convertToCrackleNativeAd(
                        context,
                    )
                },
                if (priority > 0) priority else 55,
                tag,
                crackleAd,
                "",
                true,
            )
            // Converts micros to whole currency units by dividing by 1,000,000 before calling
            // paidEventCallback.
            nativeAd.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros.toDouble() / 1000000)
            }
            // The flag is shared with every request given the same AtomicBoolean, so if both
            // native paths get one flag, only one onAdLoaded can fire between them.
            if (hasAdLoadedOrTimedOut.compareAndSet(false, true)) {
                // As on the R path, a counter already at zero means failure was reported, so
                // success is not announced after it.
                if (adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                }
            }
        }
    }
}
