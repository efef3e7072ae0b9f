package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat2
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

// Banner ad loading: builds the banner views, wires their callbacks and starts the ad loader.
class ZZS3 : SSP {

    companion object {
        private fun loadBannerWithAdLoader(
            requestId: String,
            context: Context,
            ssp: ZZS3,
            adUnitForAddOn: String,
            addOnEnabled: Boolean,
            price: Double,
            extras: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            adListener: CrackleNewAdViewAdListener,
            adFormat: MutableList<AdFormat2>,
            adLockTime: Long,
            adRefresh: Int,
            placementId: String,
            adValueCallback: ((AdValue) -> Unit),
            bannerAdTimeOut: () -> Unit,
        ) {
            try {
                // Shared with the listeners, which read the updated values later
                val adRequestId = Ref.ObjectRef<String>()
                adRequestId.element = requestId
                val impressionTimeInMs = Ref.LongRef()
                // The ad unit may be switched by the add-on settings before the loader is built.
                val adLoaderBuilder = AdLoader.Builder(
                    context,
                    ssp.updatedAdUnitId(adUnitForAddOn, addOnEnabled)
                ).forNativeAd { nativeAd ->
                    // An ad served through Crackle's own mediation adapter counts as a failure here
                    if (nativeAd.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                        // Each failed attempt takes one from the shared counter, and only the
                        // attempt that brings it to zero reports failure. Even then nothing is
                        // reported if a load or timeout has already set the flag, so the listener
                        // hears at most one final outcome.
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                            adListener.onAdFailedToLoad(ssp.internalErrorMsg)
                        }
                        return@forNativeAd
                    }
                    // Appends the current time to the request id, e.g. "req1" becomes
                    // "req1_1700000000000". The listener holds the same Ref, so it sees the
                    // suffixed id from this point on.
                    adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                    val bannerContainer: ViewGroup = RelativeLayout(context)
                    bannerContainer.layoutParams = FrameLayout.LayoutParams(
                        ssp.dpToPx(context, 320f), ssp.dpToPx(context, 50f)
                    ).apply { gravity = Gravity.CENTER }
                    // These start as the default 320x50 banner, which is also what the fallback
                    // branches keep. Every branch that changes the size must update the container
                    // params, the local variables and cad together, or the queued ad reports a
                    // size different from the view.
                    var width = 320
                    var height = 50
                    val cad = CrackleAd(
                        price, width, height
                    )
                    // Only the first requested format decides the layout and size. An empty list
                    // throws here, and the catch then treats it as a failed attempt.
                    val adFormatReceived = adFormat[0]
                    val binder: CrackleNativeAdViewBinder = when (adFormatReceived) {
                        is AdFormat2.AB -> {
                            when (adFormatReceived.t) {
                                "large_anchored" -> {
                                    bannerContainer.layoutParams = FrameLayout.LayoutParams(
                                        ssp.dpToPx(context, 320f), ssp.dpToPx(context, 100f)
                                    ).apply { gravity = Gravity.CENTER }
                                    height = 100
                                    cad.height = height
                                    CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                                        .setHeadlineTextViewId(R.id.headline_txt)
                                        .setBodyTextViewId(R.id.body_txt)
                                        .setAdvertiserTextViewId(R.id.secondary_txt)
                                        .setIconImageViewId(R.id.ad_icon)
                                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                        .setOptionsContentViewGroupId(R.id.options_view)
                                        .setCallToActionButtonId(R.id.cta)
                                        .build()
                                }

                                "inline" -> {
                                    width = 300
                                    height = 250
                                    bannerContainer.layoutParams = FrameLayout.LayoutParams(
                                        ssp.dpToPx(context, width.toFloat()),
                                        ssp.dpToPx(context, height.toFloat())
                                    ).apply { gravity = Gravity.CENTER }
                                    cad.width = width
                                    cad.height = height
                                    // A missing media aspect ratio counts as 1, so it picks the
                                    // horizontal template. Only ratios below 1 (taller than wide)
                                    // use the vertical layout.
                                    CrackleNativeAdViewBinder.Builder(
                                        if ((nativeAd.mediaContent?.aspectRatio
                                                ?: 1f) >= 1f
                                        ) {
                                            R.layout.native_rectangle_layout_template
                                        } else {
                                            R.layout.native_rectangle_vertical_layout_template
                                        }
                                    )
                                        .setHeadlineTextViewId(R.id.headline_txt)
                                        .setBodyTextViewId(R.id.body_txt)
                                        .setAdvertiserTextViewId(R.id.secondary_txt)
                                        .setIconImageViewId(R.id.ad_icon)
                                        .setMediaContentViewGroupId(R.id.ad_media)
                                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                        .setOptionsContentViewGroupId(R.id.options_view)
                                        .setCallToActionButtonId(R.id.cta)
                                        .build()
                                }

                                else -> {
                                    CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                                        .setHeadlineTextViewId(R.id.headline_txt)
                                        .setAdvertiserTextViewId(R.id.secondary_txt)
                                        .setIconImageViewId(R.id.ad_icon)
                                        .setOptionsContentViewGroupId(R.id.options_view)
                                        .setCallToActionButtonId(R.id.cta)
                                        .build()
                                }
                            }
                        }

                        is AdFormat2.LB -> {
                            bannerContainer.layoutParams = FrameLayout.LayoutParams(
                                ssp.dpToPx(context, 320f), ssp.dpToPx(context, 100f)
                            ).apply { gravity = Gravity.CENTER }
                            height = 100
                            cad.height = height
                            CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                                .setHeadlineTextViewId(R.id.headline_txt)
                                .setBodyTextViewId(R.id.body_txt)
                                .setAdvertiserTextViewId(R.id.secondary_txt)
                                .setIconImageViewId(R.id.ad_icon)
                                .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                .setOptionsContentViewGroupId(R.id.options_view)
                                .setCallToActionButtonId(R.id.cta)
                                .build()

                        }

                        is AdFormat2.RB -> {
                            width = 300
                            height = 250
                            bannerContainer.layoutParams = FrameLayout.LayoutParams(
                                ssp.dpToPx(context, width.toFloat()),
                                ssp.dpToPx(context, height.toFloat())
                            ).apply { gravity = Gravity.CENTER }
                            cad.width = width
                            cad.height = height
                            CrackleNativeAdViewBinder.Builder(
                                if ((nativeAd.mediaContent?.aspectRatio
                                        ?: 1f) >= 1f
                                ) {
                                    R.layout.native_rectangle_layout_template
                                } else {
                                    R.layout.native_rectangle_vertical_layout_template
                                }
                            )
                                .setHeadlineTextViewId(R.id.headline_txt)
                                .setBodyTextViewId(R.id.body_txt)
                                .setAdvertiserTextViewId(R.id.secondary_txt)
                                .setIconImageViewId(R.id.ad_icon)
                                .setMediaContentViewGroupId(R.id.ad_media)
                                .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                .setOptionsContentViewGroupId(R.id.options_view)
                                .setCallToActionButtonId(R.id.cta)
                                .build()
                        }

                        else -> {
                            CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                                .setHeadlineTextViewId(R.id.headline_txt)
                                .setAdvertiserTextViewId(R.id.secondary_txt)
                                .setIconImageViewId(R.id.ad_icon)
                                .setOptionsContentViewGroupId(R.id.options_view)
                                .setCallToActionButtonId(R.id.cta)
                                .build()
                        }
                    }

                    // Clears the container before the rendered native view is added, so it always
                    // holds exactly one child.
                    bannerContainer.removeAllViews()
                    bannerContainer.addView(
                        ssp.showNativeAd(
                            context, ssp.convertToCrackleNativeAd(nativeAd, context), binder
                        )
                    )
                    nativeAd.responseInfo?.also {
                        ResponseInfoLogger.logResponseInfo(
                            it, "toString(...)", AppInfo, context
                        )
                    }
                    // A positive lock time wraps the container in a touch-locking layout. It
                    // shares impressionTimeInMs with the timed listener. A zero or negative lock
                    // time queues the bare container.
                    val touchLockedLayout = if (adLockTime > 0) {
                        TouchLockLayoutFirst(
                            context,
                            impressionTimeInMs,
                            adLockTime
                        ).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                            addView(bannerContainer)
                        }
                    } else {
                        bannerContainer
                    }
                    // A refresh of zero or less falls back to 55.
                    AppInfo.queueAd(
                        context.applicationContext,
                        ssp.name,
                        adFormatReceived,
                        listOf(touchLockedLayout),
                        if (adRefresh > 0) adRefresh else 55,
                        placementId,
                        cad,
                        adRequestId.element,
                        false
                    )
                    // Paid events report the ad value in micros. The 1000000 divisor turns them
                    // into whole currency units before they reach adValueCallback.
                    nativeAd.setOnPaidEventListener { adValue ->
                        RatioCalculator.computeRatio(
                            AdValueReader.getAdValueMicros(adValueCallback, "\$b", adValue, "adValue"),
                            1000000,
                            adValueCallback
                        )
                    }
                    // Reports a load only if this callback is the first to claim the shared flag,
                    // so a later load, a timeout or a failure that already fired keeps onAdLoaded
                    // from running twice. A counter still above zero means not every competing
                    // request has already failed.
                    if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                        adListener.onAdLoaded(cad)
                    }
                }.withAdListener(
                    BannerViewTimedListener(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        adListener,
                        context,
                        adRequestId,
                        bannerAdTimeOut,
                        adLockTime,
                        impressionTimeInMs
                    )
                )
                // Video creatives start muted.
                val options = NativeAdOptions.Builder().setVideoOptions(
                    VideoOptions.Builder().setStartMuted(true).build()
                ).build()
                adLoaderBuilder.withNativeAdOptions(options).build().loadAd(
                    ssp.getAdManagerAdRequest(price, extras)
                )
            } catch (th: Throwable) {
                // A throw while building or starting the load counts as one failed attempt,
                // following the same zero-count rule as a filtered ad. The stack trace is then
                // reported.
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    adListener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                val appInfo = AppInfo
                val stackTrace = th.stackTraceToString()
                ErrorReporter.report(
                    SspInfoAppender.append(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    appInfo,
                    stackTrace
                )
            }
        }

        /**
         * Handles a loaded AdManagerAdView. It follows the same rules as the native path: filtered
         * adapter responses count as failures, the request id gets a time suffix, the view may be
         * touch-locked, it is queued, and success is reported at most once.
         */
        private fun onBannerViewLoaded(
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            adListener: CrackleNewAdViewAdListener,
            ssp: ZZS3,
            adRequestId: Ref.ObjectRef<String>,
            price: Double,
            adLockTime: Long,
            context: Context,
            adFormat: MutableList<AdFormat2>,
            adRefresh: Int,
            placementId: String,
            impressionTime: Ref.LongRef,
            adValueCallback: (AdValue) -> Unit,
            adView: AdManagerAdView
        ) {
            val responseInfo = adView.responseInfo
            // An ad served through Crackle's own mediation adapter counts as a failure here
            if (responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                // Only the attempt that brings the shared counter to zero reports failure, and
                // then only if no load or timeout has already claimed the flag.
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    adListener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                return
            }
            adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
            var adContainer: ViewGroup = adView
            (adContainer.parent as? ViewGroup)?.removeAllViews()
            // If the ad view has no ad size, it is reported as 300x250's fallback of 320 wide by
            // 250 tall.
            val cad = CrackleAd(price, adView.adSize?.width ?: 320, adView.adSize?.height ?: 250)
            adView.responseInfo?.also {
                ResponseInfoLogger.logResponseInfo(
                    it, "toString(...)", AppInfo, context
                )
            }
            // With a positive lock time, the lock layout is queued in place of the raw ad view. It
            // shares impressionTime with the listener that records impressions.
            if (adLockTime > 0) {
                val touchLockedAdView =
                    TouchLockLayoutSecond(context, impressionTime, adLockTime).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        addView(adView)
                    }
                adContainer = touchLockedAdView
            }
            AppInfo.queueAd(
                context.applicationContext,
                ssp.name,
                adFormat[0],
                listOf(adContainer),
                if (adRefresh > 0) adRefresh else 55,
                placementId,
                cad,
                adRequestId.element,
                false
            )
            adView.setOnPaidEventListener { adValue ->
                RatioCalculator.computeRatio(
                    AdValueReader.getAdValueMicros(adValueCallback, "\$b", adValue, "adValue"),
                    1000000,
                    adValueCallback
                )
            }
            // The compare-and-set makes only the first successful load or timeout win. A later
            // load is still queued but does not call onAdLoaded again.
            if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                adListener.onAdLoaded(cad)
            }
        }
    }

}
