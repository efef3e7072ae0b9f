/*
 * Loads ads through the Google Mobile Ads AdLoader for one SSP and shows cached full-screen ads.
 * requestUnifiedAd sends one request that can come back as either a native ad or an Ad Manager
 * banner view. Each fill is queued through AppInfo.queueAd and reported through the listener.
 * Parallel requests share an AtomicInteger of outstanding attempts and an AtomicBoolean so that
 * only one load or one failure is reported. presentAppOpenAd and presentInterstitialAd either show
 * the Google object directly or render a CrackleNativeAd in a full-screen template, and report
 * onAdFailedToShow when neither path returns.
 */
package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS17 : SSP {

    /**
     * Returns nothing; results arrive asynchronously through the callbacks below and through
     * UnifiedAdListener, which also receives onFinished, the shared counter and flag, and the
     * mutable request id.
     */
    private fun requestUnifiedAd(
        adFormat: List<AdFormat>,
        price: Double,
        extras: Bundle,
        requestId: String,
        context: Context,
        adUnitId: String,
        shouldUpdateId: Boolean,
        adFailedCounter: AtomicInteger,
        hasAdLoadedOrTimedOut: AtomicBoolean,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        cacheTime: Int,
        adKey: String,
        onPaidEvent: (Double) -> Unit,
        visibilityTimeMs: Long,
        onFinished: () -> Unit,
    ) {
        try {
            // Only the first format chooses the bidding id; an empty list throws here, and the
            // catch block treats that as one failed attempt.
            val format = adFormat[0]
            val request = when (format) {
                is AdFormat.U -> getAdManagerAdRequest(price, extras, format.biddingId)
                is AdFormat.LU -> getAdManagerAdRequest(price, extras, format.biddingId)
                is AdFormat.AU -> getAdManagerAdRequest(price, extras, format.biddingId)
                else -> getAdManagerAdRequest(price, extras)
            }
            // Held in a Ref so the lambdas and UnifiedAdListener all see the same id after a fill
            // rewrites it.
            val adRequestId = Ref.ObjectRef<String>()
            adRequestId.element = requestId
            // Starts at zero and is shared by ImpressionTimerLayout and UnifiedAdListener when a
            // visibility time is set.
            val impressionTimeInMs = Ref.LongRef()

            val builder = AdLoader.Builder(context, updatedAdUnitId(adUnitId, shouldUpdateId))
                .forNativeAd { nativeAd ->
                    // Fills served through Crackle's own mediation adapter count as failures
                    if (nativeAd.responseInfo?.mediationAdapterClassName ==
                        "tech.jalvalor.customadapter.CrackleMediationAdapter"
                    ) {
                        // decrementAndGet reaches zero only for the last outstanding attempt; with
                        // two attempts, the first failure leaves 1 and stays silent, and the
                        // second leaves 0 and reports failure unless something already loaded.
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                            crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        return@forNativeAd
                    }
                    // Appending the current millis before queueing gives the queued entry and the
                    // listener the same id, for example "req" becomes "req_<millis>".
                    adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                    nativeAd.responseInfo?.let { AppInfo.logResponseInfo(it.toString(), context) }
                    val ad = CrackleAd(price, 0, 0)
                    // The native ad is converted to a CrackleNativeAd before caching; the last
                    // argument, false, marks a native entry, while the banner path passes true.
                    AppInfo.queueAd(
                        context.applicationContext,
                        getName(),
                        adFormat[0],
                        nativeAd.convertToCrackleNativeAd(context),
                        if (cacheTime > 0) cacheTime else 55,
                        adKey,
                        ad,
                        adRequestId.element,
                        false
                    )
                    // Revenue arrives in micros, so 1,500,000 micros is reported as 1.5.
                    nativeAd.setOnPaidEventListener { adValue ->
                        onPaidEvent(adValue.valueMicros / 1000000.0)
                    }
                    // compareAndSet lets only the first fill among all requests that share the
                    // flag report onAdLoaded. Later fills are still queued but stay silent.
                    if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                        crackleNewAdViewAdListener.onAdLoaded(ad)
                    }
                }

            // Banner path; it repeats the native path's filtering and id handling but queues a
            // view instead of a native ad.
            val onAdViewLoaded = OnAdManagerAdViewLoadedListener { adView ->
                // Fills served through Crackle's own mediation adapter count as failures
                if (adView.responseInfo?.mediationAdapterClassName ==
                    "tech.jalvalor.customadapter.CrackleMediationAdapter"
                ) {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    return@OnAdManagerAdViewLoadedListener
                }
                adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                adView.responseInfo?.let { AppInfo.logResponseInfo(it.toString(), context) }
                // Detach the view from any previous container
                if (adView.parent != null) {
                    (adView.parent as? ViewGroup)?.removeAllViews()
                }
                // When the ad size is unknown, the size reported falls back to 320 by 250.
                val ad = CrackleAd(price, adView.adSize?.width ?: 320, adView.adSize?.height ?: 250)
                val container: ViewGroup
                // With a positive visibility time, the view is wrapped in an ImpressionTimerLayout
                // that is centred and sized to its content; otherwise the bare view is queued.
                if (visibilityTimeMs > 0L) {
                    container = ImpressionTimerLayout(context, impressionTimeInMs, visibilityTimeMs)
                    container.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    container.addView(adView)
                } else {
                    container = adView
                }
                // The container is queued as a single-item list, with true marking a view entry.
                AppInfo.queueAd(
                    context.applicationContext,
                    getName(),
                    adFormat[0],
                    listOf(container),
                    if (cacheTime > 0) cacheTime else 55,
                    adKey,
                    ad,
                    adRequestId.element,
                    true
                )
                adView.setOnPaidEventListener { adValue ->
                    onPaidEvent(adValue.valueMicros / 1000000.0)
                }
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdLoaded(ad)
                }
            }

            // Sizes from every format, not only the first, are offered to the banner request.
            val sizes = adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
            builder.forAdManagerAdView(onAdViewLoaded, *sizes)
                .withAdListener(
                    UnifiedAdListener(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdViewAdListener,
                        context,
                        adRequestId,
                        onFinished,
                        visibilityTimeMs,
                        impressionTimeInMs
                    )
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAd(request)
        } catch (throwable: Throwable) {
            // Any exception during setup counts as one failed attempt, under the same last-attempt
            // rule as the no-fill cases.
            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
            // The tag carries the SSP name and the Mobile Ads SDK version for grouping logged
            // errors.
            AppInfo.logError(
                throwable.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Shows a cached app-open entry on the given activity; the cache may hold either a Google
     * AppOpenAd or a native ad rendered full-screen.
     */
    private fun presentAppOpenAd(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        cacheTime: Int,
        onFinished: () -> Unit,
    ) {
        try {
            if (ad is AppOpenAd) {
                // The callback is set before show so that show, dismiss and fail events reach the
                // listener and onFinished.
                ad.fullScreenContentCallback = AppOpenContentCallback(crackleNewAdListener, this, onFinished)
                ad.show(activity)
                return
            }
            if (ad is CrackleNativeAd) {
                // Binds the fields of the shared full-screen template to the native ad's assets;
                // the interstitial path uses the same binding.
                val binder = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
                // The view is built with the application context, while the activity is used only
                // for presenting it.
                val group = showNativeAd(activity.applicationContext, ad, binder)
                AppInfo.showFullScreenAd(
                    activity,
                    getName(),
                    group,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    cacheTime = cacheTime,
                    ad = ad
                )
                return
            }
            // An unrecognised object is logged and then falls through to the failure report at the
            // end.
            AppInfo.logError(
                "adAppOpen=$ad",
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        } catch (throwable: Throwable) {
            AppInfo.logError(
                throwable.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        // Reached only when no branch returned, meaning an unknown ad type or a thrown exception,
        // so each show attempt ends in exactly one outcome.
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Interstitial counterpart of presentAppOpenAd with the same branches and fallthrough; the
     * direct path expects an AdManagerInterstitialAd.
     */
    private fun presentInterstitialAd(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        cacheTime: Int,
        onFinished: () -> Unit,
    ) {
        try {
            if (ad is AdManagerInterstitialAd) {
                ad.fullScreenContentCallback = InterstitialContentCallback(crackleNewAdListener, this, onFinished)
                ad.show(activity)
                return
            }
            if (ad is CrackleNativeAd) {
                val binder = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                    .setHeadlineTextViewId(R.id.headline_txt)
                    .setBodyTextViewId(R.id.body_txt)
                    .setAdvertiserTextViewId(R.id.secondary_txt)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.ad_media)
                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                    .setCallToActionButtonId(R.id.cta)
                    .build()
                val group = showNativeAd(activity.applicationContext, ad, binder)
                AppInfo.showFullScreenAd(
                    activity,
                    getName(),
                    group,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    cacheTime = cacheTime,
                    ad = ad
                )
                return
            }
            AppInfo.logError(
                "adInterstitial=$ad",
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        } catch (throwable: Throwable) {
            AppInfo.logError(
                throwable.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        // Reports failure after an unknown type or an exception, as in the app-open path.
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }
}
