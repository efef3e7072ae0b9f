/*
 * Requests Google Ad Manager ads for this SSP, hands each accepted fill to AdMediationManager's
 * queue and reports the outcome to a CrackleNewAdViewAdListener. There are two paths.
 * onAdViewLoaded handles a loaded AdManagerAdView. buildAndLoadBannerAd builds an AdLoader that
 * renders a native ad into a banner-sized layout chosen from the first AdFormat. Both paths share
 * an AtomicInteger of outstanding attempts and an AtomicBoolean marking the first load or timeout,
 * so onAdLoaded fires at most once and onAdFailedToLoad fires only when the counter reaches zero
 * before that flag is set.
 */
package tech.jalvalor.admanager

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
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Implements SSP. All shown logic lives in private companion functions, which receive the instance
 * as adManagerSsp for its name, internal error message, ad unit id, request builder and native
 * rendering helpers.
 */
class AdManagerSsp : SSP {


    companion object {
        /**
         * Called when a [AdManagerAdView] has been loaded successfully.
         * If it was served by CrackleMediationAdapter, counts
         * it as a failure rather than queuing it.
         */
        private fun onAdViewLoaded(
            adView: AdManagerAdView,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            listener: CrackleNewAdViewAdListener,
            adManagerSsp: AdManagerSsp,
            adRequestIdRef: Ref.ObjectRef<String>,
            price: Double,
            clickCooldownMs: Long,
            context: Context,
            adFormats: List<AdFormat>,
            timeout: Int,
            placement: String,
            impressionTimestamp: Ref.LongRef,
            paidEventCallback: (AdValue) -> Unit
        ) {
            // A fill from the named adapter class is not queued. It only uses up one attempt.
            val adapterClass = adView.responseInfo?.mediationAdapterClassName
            if (adapterClass == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                // Example: with the counter at 2, the first such fill leaves 1 and reports
                // nothing. The second brings it to 0 and reports failure, unless a load or timeout
                // already set the flag.
                if (adFailedCounter.decrementAndGet() == 0) {
                    if (!hasAdLoadedOrTimedOut.get()) {
                        listener.onAdFailedToLoad(adManagerSsp.internalErrorMsg)
                    }
                }
                return
            }

            // Each accepted fill appends "_" and the current millis to the shared Ref, so the
            // queued id differs per fill. Because the Ref persists, a second fill yields
            // "id_t1_t2" rather than "id_t2".
            adRequestIdRef.element = adRequestIdRef.element + "_" + System.currentTimeMillis()

            (adView.parent as? ViewGroup)?.removeAllViews()
            // The preceding removal from any old parent is needed because Android rejects adding a
            // view that still has a parent, which the wrapper below would do. Width and height
            // fall back to 320 and 250 when the view reports no adSize.
            val ad = CrackleAd(
                price,
                adView.adSize?.width ?: 320,
                adView.adSize?.height ?: 250
            )
            // Logging runs only when the view carries response info.
            adView.responseInfo?.apply {
                ResponseInfoLogger.logResponseInfoIfNeeded(
                    this,
                    "toString(...)",
                    AdMediationManager,
                    context
                )
            }
            // With a positive cooldown the view is wrapped in ClickCooldownLayout, centered and
            // wrap-sized, sharing impressionTimestamp. Otherwise the bare view is queued.
            val bannerWrapper = if (clickCooldownMs > 0L) {
                ClickCooldownLayout(context, impressionTimestamp, clickCooldownMs).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    addView(adView)
                }
            } else adView
            // Only adFormats[0] is used, so an empty list throws here. A timeout of 0 or less
            // falls back to 55, e.g. 30 stays 30 and -1 becomes 55.
            AdMediationManager.queueAd(
                context.applicationContext,
                adManagerSsp.name,
                adFormats[0],
                listOf(bannerWrapper),
                timeout.takeIf { it > 0 } ?: 55,
                placement,
                ad,
                adRequestIdRef.element,
                false
            )
            // Registered after queuing. Each later paid event is read through AdValueReader and
            // passed with paidEventCallback to PricingUtils.
            adView.setOnPaidEventListener {
                PricingUtils.calculateSspRatio(
                    AdValueReader.readValue(paidEventCallback, "\$b", it, "adValue"),
                    1000000,
                    paidEventCallback
                )
            }
            // compareAndSet lets only the first fill claim the flag. onAdLoaded then fires only if
            // attempts remain, so a counter already at 0 suppresses it even though the flag is now
            // set.
            if (hasAdLoadedOrTimedOut.compareAndSet(false, true)) {
                if (adFailedCounter.get() > 0) {
                    listener.onAdLoaded(ad)
                }
            }
        }

        /**
         * Builds an AdLoader for a native ad on the unit returned by updatedAdUnitId, attaches
         * RefreshingBannerAdViewListener and muted-start video options, then loads a request built
         * from price and adRequestExtra. Any throwable while building or loading counts as one
         * failed attempt.
         */
        private fun buildAndLoadBannerAd(
            adUnitForAddOn: String,
            isAddOn: Boolean,
            context: Context,
            adFormats: List<AdFormat>,
            price: Double,
            adRequestExtra: Bundle,
            timeout: Int,
            placement: String,
            clickCooldownMs: Long,
            adRequestId: String,
            listener: CrackleNewAdViewAdListener,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            paidEventCallback: (AdValue) -> Unit,
            loadNextAd: () -> Unit,
            adManagerSsp: AdManagerSsp
        ) {
            try {
                // Created once per call so the native callback and RefreshingBannerAdViewListener
                // see the same mutable request id and impression timestamp.
                val adRequestIdRef = Ref.ObjectRef<String>().apply { element = adRequestId }
                val impressionTimestamp = Ref.LongRef()
                AdLoader.Builder(context, adManagerSsp.updatedAdUnitId(adUnitForAddOn, isAddOn))
                    .forNativeAd { nativeAd ->
                        val adapterClass = nativeAd.responseInfo?.mediationAdapterClassName
                        // Same rule as in onAdViewLoaded: fills from this adapter class only
                        // decrement the counter and may report failure when it hits zero.
                        if (adapterClass == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                            if (adFailedCounter.decrementAndGet() == 0) {
                                if (!hasAdLoadedOrTimedOut.get()) {
                                    listener.onAdFailedToLoad(adManagerSsp.internalErrorMsg)
                                }
                            }
                            return@forNativeAd
                        }

                        adRequestIdRef.element =
                            adRequestIdRef.element + "_" + System.currentTimeMillis()

                        // The defaults are a 320x50 dp layout, a 320x50 CrackleAd and the small
                        // banner template. Formats matched by neither branch below keep these
                        // defaults.
                        var adLayout: ViewGroup = RelativeLayout(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                adManagerSsp.dpToPx(context, 320f), adManagerSsp.dpToPx(context, 50f)
                            ).apply { gravity = Gravity.CENTER }
                        }
                        val ad: CrackleAd = CrackleAd(price, 320, 50)
                        var nativeAdViewBinder =
                            CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                                .setHeadlineTextViewId(R.id.headline_txt)
                                .setAdvertiserTextViewId(R.id.secondary_txt)
                                .setIconImageViewId(R.id.ad_icon)
                                .setOptionsContentViewGroupId(R.id.options_view)
                                .setCallToActionButtonId(R.id.cta)
                                .build()
                        // LB, or AB with t "large_anchored", becomes 320x100 with the large
                        // template. RB, or AB with t "inline", becomes 300x250 with a media view.
                        // Example: AB with t "inline" yields ad.width 300 and height 250.
                        when {
                            adFormats[0] is AdFormat.LB ||
                                    (adFormats[0] is AdFormat.AB
                                            && (adFormats[0] as AdFormat.AB).t == "large_anchored") -> {
                                adLayout.layoutParams = FrameLayout.LayoutParams(
                                    adManagerSsp.dpToPx(context, 320f), adManagerSsp.dpToPx(context, 100f)
                                ).apply { gravity = Gravity.CENTER }
                                ad.height = 100
                                nativeAdViewBinder =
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

                            adFormats[0] is AdFormat.RB ||
                                    (adFormats[0] is AdFormat.AB
                                            && (adFormats[0] as AdFormat.AB).t == "inline") -> {
                                adLayout.layoutParams = FrameLayout.LayoutParams(
                                    adManagerSsp.dpToPx(context, 300f), adManagerSsp.dpToPx(context, 250f)
                                ).apply { gravity = Gravity.CENTER }
                                ad.width = 300
                                ad.height = 250
                                // Without media content the horizontal layout is used
                                val layoutId = if ((nativeAd.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f) {
                                    // A ratio of exactly 1.0 also picks this horizontal template,
                                    // e.g. 1.78 does too, while 0.5625 picks the vertical one.
                                    R.layout.native_rectangle_layout_template
                                } else {
                                    R.layout.native_rectangle_vertical_layout_template
                                }
                                nativeAdViewBinder =
                                    CrackleNativeAdViewBinder.Builder(layoutId)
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
                        }
                        // Clears the layout before adding the view that showNativeAd renders from
                        // convertToCrackleNativeAd and the chosen binder.
                        adLayout.removeAllViews()
                        adLayout.addView(
                            adManagerSsp.showNativeAd(
                                context,
                                with(adManagerSsp) { nativeAd.convertToCrackleNativeAd(context) },
                                nativeAdViewBinder
                            )
                        )
                        // Logging runs only when the native ad carries response info.
                        nativeAd.responseInfo?.apply {
                            ResponseInfoLogger.logResponseInfoIfNeeded(
                                this,
                                "toString(...)",
                                AdMediationManager,
                                context
                            )
                        }
                        // With a positive cooldown, adLayout is reassigned to the wrapping
                        // NativeClickCooldownLayout, so the wrapper, not the inner layout, is what
                        // gets queued.
                        if (clickCooldownMs > 0L) {
                            NativeClickCooldownLayout(
                                context, impressionTimestamp, clickCooldownMs
                            ).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    Gravity.CENTER
                                )
                                addView(adLayout)
                            }.also { adLayout = it }
                        }
                        // Uses the same first-format, timeout fallback and timestamped id rules as
                        // the AdManagerAdView path.
                        AdMediationManager.queueAd(
                            context.applicationContext,
                            adManagerSsp.name,
                            adFormats[0],
                            listOf(adLayout),
                            timeout.takeIf { it > 0 } ?: 55,
                            placement,
                            ad,
                            adRequestIdRef.element,
                            false
                        )
                        // Each paid event on the native ad goes through the same AdValueReader and
                        // PricingUtils route as for banner views.
                        nativeAd.setOnPaidEventListener {
                            PricingUtils.calculateSspRatio(
                                AdValueReader.readValue(paidEventCallback, "\$b", it, "adValue"),
                                1000000,
                                paidEventCallback
                            )
                        }
                        // Only the first accepted fill claims the flag, and onAdLoaded needs
                        // attempts still outstanding.
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true)) {
                            if (adFailedCounter.get() > 0) {
                                listener.onAdLoaded(ad)
                            }
                        }
                    }
                    .withAdListener(
                        RefreshingBannerAdViewListener(
                            adFailedCounter,
                            hasAdLoadedOrTimedOut,
                            listener,
                            context,
                            adRequestIdRef,
                            loadNextAd,
                            clickCooldownMs,
                            impressionTimestamp
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder().setVideoOptions(
                            VideoOptions.Builder().setStartMuted(true).build()
                        ).build()
                    )
                    .build()
                    .loadAd(adManagerSsp.getAdManagerAdRequest(price, adRequestExtra))
            } catch (e: Throwable) {
                // A throw consumes one attempt, and failure is reported only if it was the last
                // and nothing had loaded or timed out.
                if (adFailedCounter.decrementAndGet() == 0) {
                    if (!hasAdLoadedOrTimedOut.get()) {
                        listener.onAdFailedToLoad(adManagerSsp.internalErrorMsg)
                    }
                }
                val mediationManager = AdMediationManager
                val stackTrace = e.stackTraceToString()
                // The stack trace is sent with SSP details appended by ErrorInfoBuilder, after the
                // listener has been told of any failure.
                ErrorReporter.report(
                    ErrorInfoBuilder.appendSspInfo(adManagerSsp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    mediationManager,
                    stackTrace
                )
            }
        }

    }
}
