package tech.jalvalor.admanager

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R.id
import tech.jalvalor.core_sdk.R.layout
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class AdManagerSsp : SSP {
    companion object {
        // Whether native interstitial videos start muted
        private val isFullScreenMuted = AtomicBoolean(false)

        private fun loadInterstitialManagerAd(
            context: Context,
            instance: AdManagerSsp,
            adUnitId: String,
            isAddOn: Boolean,
            enableEcpm: Double,
            extras: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            placementName: String,
            reportAdValue: (Double) -> Unit,
        ) {
            try {
                val finalAdUnitId = instance.updatedAdUnitId(adUnitId, isAddOn)

                AdManagerInterstitialAd.load(
                    context,
                    finalAdUnitId,
                    instance.getAdManagerAdRequest(enableEcpm, extras),
                    AdManagerInterstitialLoadCallback(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdListener,
                        context,
                        instance,
                        enableEcpm,
                        priority,
                        placementName,
                        reportAdValue
                    )
                )
            } catch (e: Throwable) {
                // A thrown load counts as one failed source. The listener is told only when this
                // was the last outstanding source and no ad has loaded or timed out yet.
                crackleNewAdListener.takeIf { adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get() }
                    ?.onAdFailedToLoad(instance.internalErrorMsg)
                ErrorReporter.reportError(
                    ErrorQueryBuilder.appendSspInfo(instance, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        private fun loadNativeAdInternal(
            reqId: String,
            context: Context,
            instance: AdManagerSsp,
            adUnitId: String,
            isAddOn: Boolean,
            enableEcpm: Double,
            extras: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
            priority: Int,
            placementName: String,
            reportAdValue: (Double) -> Unit,
            loadNewAd: () -> Unit,
        ) {
            try {
                // Shared with the ad listener so it sees the updated request id
                val adRequestId = Ref.ObjectRef<String>()
                adRequestId.element = reqId
                val finalAdUnitId = instance.updatedAdUnitId(adUnitId, isAddOn)

                AdLoader.Builder(context, finalAdUnitId)
                    .forNativeAd { nativeAd ->
                        val adapterName = nativeAd.responseInfo?.mediationAdapterClassName
                        if (adapterName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                            // Ads served back through the Crackle mediation adapter are not
                            // accepted, so they count as one failed source. Only the source whose
                            // decrement takes the counter to zero, while nothing has loaded or
                            // timed out, reports failure, which keeps onAdFailedToLoad to at most
                            // one call per round.
                            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(instance.internalErrorMsg)
                            }
                            return@forNativeAd
                        }

                        // The load time is appended to make the queued request id distinct per ad.
                        // For example, "req1" becomes "req1_1700000000000".
                        adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"

                        nativeAd.responseInfo?.let {
                            ResponseInfoLogger.logResponseInfo(it, "toString(...)", AdMediationManager, context)
                        }

                        val crackleAd = CrackleAd(enableEcpm, 0, 0)
                        AdMediationManager.queueAd(
                            context.applicationContext,
                            instance.name,
                            AdFormat.N,
                            priority = if (priority > 0) priority else 55,
                            placementName = placementName,
                            ad = instance.convertToCrackleNativeAd(nativeAd, context),
                            crackleAd = crackleAd,
                            requestId = adRequestId.element,
                            isStandAlone = false
                        )
                        // Paid events report value in micros, and 1000000 scales them down to
                        // whole currency units. For example, 2500000 micros is 2.5.
                        nativeAd.setOnPaidEventListener { adValue ->
                            RatioCalculator.calculateAndSetAdjustmentRatio(
                                getAdValueMicros(reportAdValue, "\$b", adValue, "adValue"),
                                1000000,
                                reportAdValue
                            )
                        }

                        // Claim the single "loaded" slot with compareAndSet, so only the first
                        // successful source notifies the listener and a load after timeout stays
                        // silent. The counter check skips notifying once every source has already
                        // been counted as failed.
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(crackleAd)
                        }
                    }
                    .withAdListener(
                        BannerAdViewSimpleListener(
                            adFailedCounter,
                            hasAdLoadedOrTimedOut,
                            crackleNewAdViewAdListener,
                            context,
                            adRequestId,
                            loadNewAd
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder()
                                    .setStartMuted(true) // Always start muted for native
                                    .build()
                            )
                            .build()
                    )
                    .build()
                    .loadAd(instance.getAdManagerAdRequest(enableEcpm, extras))
            } catch (e: Throwable) {
                crackleNewAdViewAdListener.takeIf { adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get() }
                    ?.onAdFailedToLoad(instance.internalErrorMsg)
                ErrorReporter.reportError(
                    ErrorQueryBuilder.appendSspInfo(instance, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        private fun loadInterstitialNativeAd(
            context: Context,
            instance: AdManagerSsp,
            addOnAdUnitId: String,
            isAddOn: Boolean,
            enableEcpm: Double,
            extras: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            priority: Int,
            placementName: String,
            reportAdValue: (Double) -> Unit,
            loadInterstitialManagerAd: () -> Unit,
        ) {
            try {
                val finalAddOnId = instance.updatedAdUnitId(addOnAdUnitId, isAddOn)

                val adLoader = AdLoader.Builder(context, finalAddOnId)
                    .forNativeAd { nativeAd ->
                        val adapterName = nativeAd.responseInfo?.mediationAdapterClassName
                        // The same rule applies as for banner natives. A response served through
                        // the Crackle adapter is counted as a failure and is never queued.
                        if (adapterName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                                crackleNewAdListener.onAdFailedToLoad(instance.internalErrorMsg)
                            }
                            return@forNativeAd
                        }

                        nativeAd.responseInfo?.let {
                            ResponseInfoLogger.logResponseInfo(
                                it,
                                "toString(...)",
                                AdMediationManager,
                                context
                            )
                        }

                        val crackleAd = CrackleAd(enableEcpm, 0, 0)
                        AdMediationManager.queueAd(
                            context.applicationContext,
                            instance.name,
                            AdFormat.I,
                            priority = if (priority > 0) priority else 55,
                            placementName = placementName,
                            ad = instance.convertToCrackleNativeAd(nativeAd, context),
                            crackleAd = crackleAd,
                            requestId = "",
                            isStandAlone = true
                        )

                        nativeAd.setOnPaidEventListener { adValue ->
                            RatioCalculator.calculateAndSetAdjustmentRatio(
                                getAdValueMicros(reportAdValue, "\$b", adValue, "adValue"),
                                1000000,
                                reportAdValue
                            )
                        }

                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                            // The interstitial listener takes only the eCPM, not the CrackleAd.
                            crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                        }
                    }
                    .withAdListener(
                        InterstitialFallbackListener(
                            adFailedCounter,
                            hasAdLoadedOrTimedOut,
                            crackleNewAdListener,
                            context,
                            { loadInterstitialManagerAd() }
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder()
                                    .setStartMuted(isFullScreenMuted.get())
                                    .build()
                            )
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                            .build()
                    )
                    .build()

                adLoader.loadAd(instance.getAdManagerAdRequest(enableEcpm, extras))
            } catch (e: Throwable) {
                crackleNewAdListener.takeIf { adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get() }
                    ?.onAdFailedToLoad(instance.internalErrorMsg)
                ErrorReporter.reportError(
                    ErrorQueryBuilder.appendSspInfo(instance, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AdMediationManager,
                    e.stackTraceToString()
                )
            }
        }

        private fun onBannerNativeAdLoaded(
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
            instance: AdManagerSsp,
            reqId: Ref.ObjectRef<String>,
            context: Context,
            enableEcpm: Double,
            adSizes: List<AdFormat>,
            secondTimerThreshold: Long,
            priority: Int,
            placementName: String,
            impressionTimeInMs: Ref.LongRef,
            reportAdValue: (Double) -> Unit,
            nativeAd: NativeAd
        ) {
            val adapterName = nativeAd.responseInfo?.mediationAdapterClassName
            if (adapterName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(instance.internalErrorMsg)
                }
                return
            }

            // The id is suffixed only after the adapter check, so rejected ads leave the shared id
            // unchanged.
            reqId.element = "${reqId.element}_${System.currentTimeMillis()}"

            // The default is a 320x50 dp container matching the 320x50 CrackleAd size. The
            // branches below resize both together and swap the layout template.
            val adLayout = RelativeLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    instance.dpToPx(context, 320f),
                    instance.dpToPx(context, 50f)
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            val crackleAd = CrackleAd(enableEcpm, 320, 50)
            var binder = CrackleNativeAdViewBinder.Builder(layout.native_banner_layout_template)
                .setHeadlineTextViewId(id.headline_txt)
                .setAdvertiserTextViewId(id.secondary_txt)
                .setIconImageViewId(id.ad_icon)
                .setOptionsContentViewGroupId(id.options_view)
                .setCallToActionButtonId(id.cta)
                .build()

            // Only the first requested size is used, so adSizes must not be empty or this throws.
            // The throw is not caught here.
            val adFormat = adSizes[0]
            when {
                adFormat is AdFormat.LB ||
                    (adFormat is AdFormat.AB && adFormat.type == "large_anchored") -> {
                    adLayout.layoutParams = FrameLayout.LayoutParams(
                        instance.dpToPx(context, 320f),
                        instance.dpToPx(context, 100f)
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    crackleAd.height = 100

                    binder = CrackleNativeAdViewBinder.Builder(layout.native_large_layout_template)
                        .setHeadlineTextViewId(id.headline_txt)
                        .setBodyTextViewId(id.body_txt)
                        .setAdvertiserTextViewId(id.secondary_txt)
                        .setIconImageViewId(id.ad_icon)
                        .setStarRatingContentViewGroupId(id.rating_bar_frame)
                        .setOptionsContentViewGroupId(id.options_view)
                        .setCallToActionButtonId(id.cta)
                        .build()
                }

                adFormat is AdFormat.RB ||
                    (adFormat is AdFormat.AB && adFormat.type == "inline") -> {
                    adLayout.layoutParams = FrameLayout.LayoutParams(
                        instance.dpToPx(context, 300f),
                        instance.dpToPx(context, 250f)
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    crackleAd.width = 300
                    crackleAd.height = 250

                    // If there is no media content, the ratio is treated as 1, which picks the
                    // horizontal template. Ratios below 1, meaning taller than wide, use the
                    // vertical template.
                    val mediaAspectRatio = nativeAd.mediaContent?.aspectRatio ?: 1f
                    binder = CrackleNativeAdViewBinder.Builder(
                        if (mediaAspectRatio >= 1f) {
                            layout.native_rectangle_layout_template
                        } else {
                            layout.native_rectangle_vertical_layout_template
                        }
                    )
                        .setHeadlineTextViewId(id.headline_txt)
                        .setBodyTextViewId(id.body_txt)
                        .setAdvertiserTextViewId(id.secondary_txt)
                        .setIconImageViewId(id.ad_icon)
                        .setMediaContentViewGroupId(id.ad_media)
                        .setStarRatingContentViewGroupId(id.rating_bar_frame)
                        .setOptionsContentViewGroupId(id.options_view)
                        .setCallToActionButtonId(id.cta)
                        .build()
                }

                else -> {}
            }

            adLayout.removeAllViews()
            adLayout.addView(instance.showNativeAd(context, instance.convertToCrackleNativeAd(nativeAd, context), binder))

            nativeAd.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", AdMediationManager, context)
            }

            // Wrap with CooldownTouchLayout when a second timer threshold is set
            val finalView: ViewGroup =
                if (secondTimerThreshold > 0L) {
                    CooldownTouchLayout(
                        context,
                        impressionTimeInMs,
                        secondTimerThreshold
                    ).also {
                        it.layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        it.addView(adLayout)
                    }
                } else {
                    adLayout
                }

            AdMediationManager.queueAd(
                context.applicationContext,
                instance.name,
                adFormat,
                priority = if (priority > 0) priority else 55,
                placementName = placementName,
                ad = listOf(finalView),
                crackleAd = crackleAd,
                requestId = reqId.element,
                isStandAlone = true
            )
            nativeAd.setOnPaidEventListener { adValue ->
                RatioCalculator.calculateAndSetAdjustmentRatio(
                    getAdValueMicros(reportAdValue, "\$b", adValue, "adValue"),
                    1000000,
                    reportAdValue
                )
            }

            // Only the first source to claim the flag reports the load, and only while some
            // sources are still counted as pending.
            if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                crackleNewAdViewAdListener.onAdLoaded(crackleAd)
            }
        }
    }
}
