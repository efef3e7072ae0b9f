package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat2
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ZZS3 : SSP {

    private fun loadUnifiedAdInternal(
        adFormats: List<AdFormat2>,
        price: Double,
        extras: Bundle,
        requestId: String,
        context: Context,
        adUnitId: String,
        shouldUpdateAdUnitId: Boolean,
        adFailedCounter: AtomicInteger,
        hasAdLoadedOrTimedOut: AtomicBoolean,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        adPosition: Int,
        placementId: String,
        adRevenuePrice: (AdValue) -> Unit,
        touchLockMs: Long,
        onAdLoadedCallback: () -> Unit
    ) {
        try {
            // Shared with the touch-blocking wrapper and the ad listener, which update and read it
            val impressionTimeInMs = Ref.LongRef()
            // Only the first format picks the request targeting; the U, LU and AU variants pass
            // their p value, and any other format uses the plain request.
            val adRequest = when (adFormats[0]) {
                is AdFormat2.U -> getAdManagerAdRequest(
                    price,
                    extras,
                    (adFormats[0] as AdFormat2.U).p
                )

                is AdFormat2.LU -> getAdManagerAdRequest(
                    price,
                    extras,
                    (adFormats[0] as AdFormat2.LU).p
                )

                is AdFormat2.AU -> getAdManagerAdRequest(
                    price,
                    extras,
                    (adFormats[0] as AdFormat2.AU).p
                )

                else -> getAdManagerAdRequest(price, extras)
            }
            // Held in a ref so the load callbacks and BannerAdListener2 share and update one id.
            val requestIdV4 = Ref.ObjectRef<String>()
            requestIdV4.element = requestId
            val builder = AdLoader.Builder(
                context,
                updatedAdUnitId(adUnitId, shouldUpdateAdUnitId)
            ).forNativeAd { ad ->
                if (ad.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                    // An ad served back through the Crackle mediation adapter is not accepted: it
                    // counts as one failed source, and failure is reported only when this was the
                    // last outstanding source and nothing has loaded or timed out yet.
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    return@forNativeAd
                }
                // Each delivered ad gets a distinct request id by appending the current time, e.g.
                // "abc" becomes "abc_1700000000000"; the ref is shared with the ad listener, so it
                // sees the suffixed id.
                requestIdV4.element = "${requestIdV4.element}_${System.currentTimeMillis()}"
                ad.responseInfo?.let { AdMediationManager.extractResponseDetails(it.toString(), context) }
                val ca = CrackleAd(price, 0, 0)
                AdMediationManager.queueAd(
                    context.applicationContext,
                    name,
                    adFormats[0],
                    convertToCrackleNativeAd(ad, context),
                    if (adPosition > 0) adPosition else 55,
                    placementId,
                    ca,
                    requestIdV4.element,
                    isBannerNative = false
                )
                ad.setOnPaidEventListener {
                    // The paid value is read in micros and divided by 1,000,000 before it reaches
                    // the revenue callback, e.g. 250000 micros gives 0.25.
                    val rawValue = AdValueReader.getAdValueMicros(adRevenuePrice, "\$b", it, "adValue")
                    RatioCalculator.computeRatio(rawValue, 1000000, adRevenuePrice)
                }
                // compareAndSet lets only the first successful path report a load; the counter
                // check keeps a load from being reported after every source has already been
                // counted as failed.
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdLoaded(ca)
                }
            }

            // One loader accepts either a native ad or a banner in any of the sizes derived from
            // all the given formats.
            builder.forAdManagerAdView({ adView ->
                if (adView.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    return@forAdManagerAdView
                }
                requestIdV4.element = "${requestIdV4.element}_${System.currentTimeMillis()}"
                adView.responseInfo?.let { AdMediationManager.extractResponseDetails(it.toString(), context) }
                (adView.parent as? ViewGroup)?.removeAllViews()
                val ca = CrackleAd(
                    price,
                    adView.adSize?.width ?: 320,
                    adView.adSize?.height ?: 250
                )
                // With a positive lock time the banner is wrapped in a frame that shares
                // impressionTimeInMs with the listener; with zero or less the bare ad view is
                // queued.
                val listToQueue: List<View> = if (touchLockMs > 0L) {
                    TouchBlockingFrameLayout(context, impressionTimeInMs, touchLockMs).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        addView(adView)
                    }.let { listOf(it) }
                } else {
                    listOf(adView)
                }
                AdMediationManager.queueAd(
                    context.applicationContext,
                    name,
                    adFormats[0],
                    listToQueue,
                    if (adPosition > 0) adPosition else 55,
                    placementId,
                    ca,
                    requestIdV4.element,
                    isBannerNative = true
                )
                adView.setOnPaidEventListener {
                    val rawValue = AdValueReader.getAdValueMicros(adRevenuePrice, "\$b", it, "adValue")
                    RatioCalculator.computeRatio(rawValue, 1000000, adRevenuePrice)
                }
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdLoaded(ca)
                }
            }, *adFormats.map { format ->
                toAdManagerAdSize(format, context)
            }.flatten().toTypedArray())
                .withAdListener(
                    BannerAdListener2(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdViewAdListener,
                        context,
                        requestIdV4,
                        onAdLoadedCallback,
                        touchLockMs,
                        impressionTimeInMs,
                    )
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAd(adRequest)
        } catch (t: Throwable) {
            // A throw while building or starting the request is counted as one failed source,
            // using the same rule as a rejected ad, so the caller still hears a failure when every
            // source has failed.
            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
            AdMediationManager.reportSspException(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Shows an app-open ad directly, or a CrackleNativeAd through the full-screen native template.
     * Any other type or any throw is reported and ends in onAdFailedToShow; only the successful
     * branches return early.
     */
    private fun showAppOpenAdInternal(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        adPosition: Int,
        onAdFailed: () -> Unit
    ) {
        try {
            // The full-screen callback is set before show so that no show or dismiss event is
            // missed.
            if (ad is AppOpenAd) {
                ad.fullScreenContentCallback = AppOpenFullScreenCallback(
                    crackleNewAdListener = crackleNewAdListener,
                    ad = this,
                    onAdFailed = onAdFailed
                )
                ad.show(activity)
                return
            } else if (ad is CrackleNativeAd) {
                val nativeAdView = showNativeAd(
                    activity.applicationContext,
                    ad,
                    CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                        .setHeadlineTextViewId(R.id.headline_txt)
                        .setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt)
                        .setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setCallToActionButtonId(R.id.cta)
                        .build()
                )
                AdMediationManager.showFullScreenAd(
                    activity,
                    sspName = name,
                    nativeAdView = nativeAdView,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    adId = adPosition,
                    ad = ad
                )
                return
            } else {
                AdMediationManager.reportSspException(
                    "adAppOpen=$ad",
                    "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        } catch (t: Throwable) {
            AdMediationManager.reportSspException(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        // Reached only for an unsupported ad type or after a throw.
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Same flow as the app-open path, but for Ad Manager interstitials.
     */
    private fun showInterstitialAdInternal(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        adPosition: Int,
        onAdFailed: () -> Unit
    ) {
        try {
            if (ad is AdManagerInterstitialAd) {
                ad.fullScreenContentCallback = InterstitialFullScreenCallback(
                    crackleNewAdListener = crackleNewAdListener,
                    ad = this,
                    onAdFailed = onAdFailed
                )
                ad.show(activity)
                return
            } else if (ad is CrackleNativeAd) {
                val nativeAdView = showNativeAd(
                    activity.applicationContext,
                    ad,
                    CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                        .setHeadlineTextViewId(R.id.headline_txt)
                        .setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt)
                        .setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setCallToActionButtonId(R.id.cta)
                        .build()
                )
                AdMediationManager.showFullScreenAd(
                    activity,
                    sspName = name,
                    nativeAdView = nativeAdView,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    adId = adPosition,
                    ad = ad
                )
                return
            } else {
                AdMediationManager.reportSspException(
                    "adInterstitial=${ad}",
                    "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        } catch (t: Throwable) {
            AdMediationManager.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        // Reached only for an unsupported ad type or after a throw.
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

}
