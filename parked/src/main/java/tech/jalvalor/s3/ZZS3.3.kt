package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat2
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS3 : SSP {

    companion object {
        private val isFullScreenMuted = AtomicBoolean(false)
    }

    private fun onNativeAdLoaded(
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdViewAdListener,
        ssp: ZZS3,
        adUniqueId: Ref.ObjectRef<String>,
        eCpm: Double,
        activity: Context,
        nativeTimeout: Int,
        placementId: String,
        adRevenueListener: (AdValue) -> Unit,
        nativeAd: NativeAd
    ) {
        // Ads served through Crackle's own mediation adapter count as a failed load
        val mediationAdapterName = nativeAd.responseInfo?.mediationAdapterClassName
        // A response whose mediation adapter is Crackle's own adapter is not cached or reported as
        // loaded. It is counted as one failed attempt and the method returns before the unique id
        // is changed.
        if (mediationAdapterName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // adFailedCounter is shared by all loaders of one request. The caller reports failure
            // only when the last one finishes and none has loaded. For example, with a counter of
            // 3, two rejects leave 1 and stay silent, and only a third reject with no load calls
            // onAdFailedToLoad.
            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            return
        }

        // The millisecond suffix makes the cache key of each load distinct. For example, a prefix
        // "p1" loaded at 1700 ms becomes "p1_1700". The Ref is shared with BannerViewListener, so
        // that listener sees the suffixed id after this line.
        adUniqueId.element = "${adUniqueId.element}_${System.currentTimeMillis()}"

        nativeAd.responseInfo?.let {
            ResponseInfoLogger.log(it, "toString(...)", AppInfo, activity)
        }

        val ad = CrackleAd(
            eCpm = eCpm, width = 0, height = 0
        )

        AppInfo.cacheAd(
            activity.applicationContext,
            ssp.name,
            AdFormat2.N,
            ssp.convertToCrackleNativeAd(nativeAd, activity),
            if (nativeTimeout > 0) nativeTimeout else 55,
            placementId,
            ad,
            adUniqueId.element,
            false,
        )
        // The paid listener is attached after caching, so revenue is only reported for ads that
        // were actually stored. AdValue micros are divided by 1,000,000 to get currency units. For
        // example, 2,500,000 micros gives 2.5.
        nativeAd.setOnPaidEventListener {
            val revenueMicros = AdValueReader.getAdValueMicros(adRevenueListener, "\$b", it, "adValue")
            RatioCalculator.computeRatio(
                valueMicros = revenueMicros,
                currencyDivisor = 1_000_000,
                onResult = adRevenueListener
            )
        }
        // compareAndSet lets only the first successful source flip isAdLoaded, so onAdLoaded fires
        // at most once per request even when several loaders share these atomics. It is still
        // skipped once adFailedCounter has reached zero, because by then the failure callback may
        // already have been sent.
        if (isAdLoaded.compareAndSet(false, true)) {
            if (adFailedCounter.get() > 0) {
                adCallback.onAdLoaded(ad)
            }
        }
    }

    private fun loadInterstitialAdManager(
        activity: Context,
        ssp: ZZS3,
        adUnit: String,
        shouldUpdateAppId: Boolean,
        eCpm: Double,
        adManagerAdRequest: Bundle,
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdListener,
        nativeTimeout: Int,
        adLabel: String,
        adRevenueListener: (AdValue) -> Unit,
    ) {
        try {
            AdManagerInterstitialAd.load(
                activity,
                ssp.updatedAdUnitId(adUnit, shouldUpdateAppId),
                ssp.getAdManagerAdRequest(eCpm, adManagerAdRequest),
                InterstitialManagerLoadCallback(
                    adFailedCounter = adFailedCounter,
                    isAdLoaded = isAdLoaded,
                    adCallback = adCallback,
                    activity = activity,
                    ssp = ssp,
                    eCpm = eCpm,
                    nativeTimeout = nativeTimeout,
                    adLabel = adLabel,
                    adRevenueListener = adRevenueListener,
                )
            )
        } catch (ex: Throwable) {
            // A synchronous throw from load() means no callback will ever arrive for this attempt.
            // The counter therefore has to be decremented here, or the request would never resolve
            // to failure.
            if (adFailedCounter.decrementAndGet() == 0
                && !isAdLoaded.get()
            ) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            val crashDetails = ex.stackTraceToString()
            // Crash reports carry the SSP name plus fixed core and app version tags. They are sent
            // after the failure callback, so reporting never delays the caller.
            val packageName = ReportParamsBuilder.append(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            val requestData = "&av=1.2.6.3"
            GmsVersionReporter.reportVersion(packageName, requestData, AppInfo, crashDetails)
        }
    }

    private fun loadInterstitialNativeAd(
        activity: Context,
        ssp: ZZS3,
        adUnit: String,
        shouldUpdateAppId: Boolean,
        eCpm: Double,
        adManagerAdRequest: Bundle,
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdListener,
        nativeTimeout: Int,
        adLabel: String,
        adRevenueListener: (AdValue) -> Unit,
        onNativeLoadTimedOut: () -> Unit,
    ) {
        try {
            AdLoader.Builder(activity, ssp.updatedAdUnitId(adUnit, shouldUpdateAppId))
                .forNativeAd {
                    onInterstitialNativeAdLoaded(
                        adFailedCounter,
                        isAdLoaded,
                        adCallback,
                        ssp,
                        eCpm,
                        activity,
                        nativeTimeout,
                        adLabel,
                        adRevenueListener,
                        it,
                    )
                }
                .withAdListener(
                    InterstitialAdListener2(
                        adFailedCounter = adFailedCounter,
                        isAdLoaded = isAdLoaded,
                        adCallback = adCallback,
                        activity = activity,
                        onNativeLoadTimedOut = onNativeLoadTimedOut,
                    )
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(
                            VideoOptions
                                .Builder()
                                .setStartMuted(isFullScreenMuted.get())
                                .build()
                        )
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                        .build()
                )
                .build()
                .loadAd(ssp.getAdManagerAdRequest(eCpm, adManagerAdRequest))
        } catch (ex: Throwable) {
            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            val crashDetails = ex.stackTraceToString()
            val packageName = ReportParamsBuilder.append(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            val requestData = "&av=1.2.6.3"
            GmsVersionReporter.reportVersion(packageName, requestData, AppInfo, crashDetails)
        }
    }

    private fun onInterstitialNativeAdLoaded(
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdListener,
        ssp: ZZS3,
        eCpm: Double,
        activity: Context,
        nativeTimeout: Int,
        adLabel: String,
        adRevenueListener: (AdValue) -> Unit,
        nativeAd: NativeAd,
    ) {
        val responseInfo = nativeAd.responseInfo
        // A null responseInfo falls into the else branch, so the ad is cached rather than
        // rejected.
        when (responseInfo?.mediationAdapterClassName) {
            "tech.jalvalor.customadapter.CrackleMediationAdapter" -> {
                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                    adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                return
            }

            else -> {
                nativeAd.responseInfo?.let {
                    ResponseInfoLogger.log(it, "toString(...)", AppInfo, activity)
                }
                val ad = CrackleAd(
                    eCpm = eCpm, width = 0, height = 0
                )

                AppInfo.cacheAd(
                    activity.applicationContext,
                    ssp.name,
                    AdFormat2.I,
                    ssp.convertToCrackleNativeAd(nativeAd, activity),
                    if (nativeTimeout > 0) nativeTimeout else 55,
                    adLabel,
                    ad,
                    "",
                    true,
                )
                nativeAd.setOnPaidEventListener {
                    val revenueMicros = AdValueReader.getAdValueMicros(adRevenueListener, "\$b", it, "adValue")
                    RatioCalculator.computeRatio(
                        valueMicros = revenueMicros,
                        currencyDivisor = 1_000_000,
                        onResult = adRevenueListener
                    )
                }
                if (isAdLoaded.compareAndSet(false, true)) {
                    if (adFailedCounter.get() > 0) {
                        // The interstitial listener receives only the eCpm, not the CrackleAd
                        // object.
                        adCallback.onAdLoaded(ad.eCpm)
                    }
                }
            }
        }
    }

    private fun onBannerNativeAdLoaded(
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdViewAdListener,
        ssp: ZZS3,
        adUniqueId: Ref.ObjectRef<String>,
        activity: Context,
        eCpm: Double,
        formats: List<AdFormat2>,
        bannerTimeout: Long,
        nativeTimeout: Int,
        placementId: String,
        adDisplayTime: Ref.LongRef,
        adRevenueListener: (AdValue) -> Unit,
        nativeAd: NativeAd,
    ) {
        // Ads served through Crackle's own mediation adapter count as a failed load
        val mediationAdapterName = nativeAd.responseInfo?.mediationAdapterClassName
        if (mediationAdapterName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            return
        }

        adUniqueId.element = "${adUniqueId.element}_${System.currentTimeMillis()}"

        // The && binds tighter than ||. This branch is taken for an AB anchored with type
        // "large_anchored", or for any LB, and uses a 320x100 dp template. formats must be
        // non-empty, because formats[0] throws otherwise.
        if (formats[0] is AdFormat2.AB && (formats[0] as AdFormat2.AB).t == "large_anchored" || formats[0] is AdFormat2.LB) {
            val nativeLayout = RelativeLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ssp.dpToPx(activity, 320f),
                    ssp.dpToPx(activity, 100f)
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            val amex = CrackleAd(
                eCpm = eCpm, width = 320, height = 100
            )

            val crackleNativeAdsBuilder = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                .setHeadlineTextViewId(R.id.headline_txt)
                .setBodyTextViewId(R.id.body_txt)
                .setAdvertiserTextViewId(R.id.secondary_txt)
                .setIconImageViewId(R.id.ad_icon)
                .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta)

            // removeAllViews guarantees the container holds exactly the one rendered native view.
            nativeLayout.removeAllViews()
            nativeLayout.addView(
                ssp.showNativeAd(
                    activity,
                    ssp.convertToCrackleNativeAd(nativeAd, activity),
                    crackleNativeAdsBuilder.build()
                )
            )

            nativeAd.responseInfo?.let {
                ResponseInfoLogger.log(it, "toString(...)", AppInfo, activity)
            }
            // When bannerTimeout is positive, the layout is wrapped in TouchLockLayoutThird, which
            // shares adDisplayTime with the caller. When it is zero or less, the bare layout is
            // cached.
            val adView = if (bannerTimeout > 0) {
                TouchLockLayoutThird(
                    context = activity,
                    adDisplayTime = adDisplayTime,
                    bannerTimeout
                ).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    addView(nativeLayout)
                }
            } else nativeLayout

            AppInfo.cacheAd(
                activity.applicationContext,
                ssp.name,
                formats[0],
                listOf(adView),
                if (nativeTimeout > 0) nativeTimeout else 55,
                placementId,
                amex,
                adUniqueId.element,
                true
            )

            nativeAd.setOnPaidEventListener {
                val revenueMicros = AdValueReader.getAdValueMicros(adRevenueListener, "\$b", it, "adValue")
                RatioCalculator.computeRatio(
                    valueMicros = revenueMicros,
                    currencyDivisor = 1_000_000,
                    onResult = adRevenueListener
                )
            }

            if (isAdLoaded.compareAndSet(false, true)) {
                if (adFailedCounter.get() > 0) {
                    adCallback.onAdLoaded(amex)
                }
            }
        } else if (formats[0] is AdFormat2.RB || formats[0] is AdFormat2.AB && (formats[0] as AdFormat2.AB).t == "inline") {
            val nativeLayout = RelativeLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ssp.dpToPx(activity, 300f),
                    ssp.dpToPx(activity, 250f)
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            val amex = CrackleAd(
                eCpm = eCpm, width = 300, height = 250
            )

            val crackleNativeAdsBuilder = CrackleNativeAdViewBinder.Builder(
                if ((nativeAd.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f) R.layout.native_rectangle_layout_template
                else R.layout.native_rectangle_vertical_layout_template
            )
                .setHeadlineTextViewId(R.id.headline_txt)
                .setBodyTextViewId(R.id.body_txt)
                .setAdvertiserTextViewId(R.id.secondary_txt)
                .setIconImageViewId(R.id.ad_icon)
                .setMediaContentViewGroupId(R.id.ad_media)
                .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta)

            nativeLayout.removeAllViews()
            nativeLayout.addView(
                ssp.showNativeAd(
                    activity,
                    ssp.convertToCrackleNativeAd(nativeAd, activity),
                    crackleNativeAdsBuilder.build()
                )
            )
            nativeAd.responseInfo?.let {
                ResponseInfoLogger.log(it, "toString(...)", AppInfo, activity)
            }
            val adView = if (bannerTimeout > 0) {
                TouchLockLayoutThird(
                    context = activity,
                    adDisplayTime = adDisplayTime,
                    bannerTimeout
                ).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    addView(nativeLayout)
                }
            } else nativeLayout

            AppInfo.cacheAd(
                activity.applicationContext,
                ssp.name,
                formats[0],
                listOf(adView),
                if (nativeTimeout > 0) nativeTimeout else 55,
                placementId,
                amex,
                adUniqueId.element,
                true
            )

            nativeAd.setOnPaidEventListener {
                val revenueMicros = AdValueReader.getAdValueMicros(adRevenueListener, "\$b", it, "adValue")
                RatioCalculator.computeRatio(
                    valueMicros = revenueMicros,
                    currencyDivisor = 1_000_000,
                    onResult = adRevenueListener
                )
            }
            if (isAdLoaded.compareAndSet(false, true)) {
                if (adFailedCounter.get() > 0) {
                    adCallback.onAdLoaded(amex)
                }
            }
        } else {
            val nativeLayout = RelativeLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ssp.dpToPx(activity, 320f),
                    ssp.dpToPx(activity, 50f)
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            val amex = CrackleAd(
                eCpm = eCpm, width = 320, height = 50
            )

            val crackleNativeAdsBuilder = CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                .setHeadlineTextViewId(R.id.headline_txt)
                .setAdvertiserTextViewId(R.id.secondary_txt)
                .setIconImageViewId(R.id.ad_icon)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta)

            nativeLayout.removeAllViews()
            nativeLayout.addView(
                ssp.showNativeAd(
                    activity,
                    ssp.convertToCrackleNativeAd(nativeAd, activity),
                    crackleNativeAdsBuilder.build()
                )
            )
            nativeAd.responseInfo?.let {
                ResponseInfoLogger.log(it, "toString(...)", AppInfo, activity)
            }

            val myView = if (bannerTimeout > 0) {
                TouchLockLayoutThird(
                    context = activity,
                    adDisplayTime = adDisplayTime,
                    bannerTimeout
                ).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    addView(nativeLayout)
                }
            } else nativeLayout

            AppInfo.cacheAd(
                activity.applicationContext,
                ssp.name,
                formats[0],
                listOf(myView),
                if (nativeTimeout > 0) nativeTimeout else 55,
                placementId,
                amex,
                adUniqueId.element,
                true
            )

            nativeAd.setOnPaidEventListener {
                val revenueMicros = AdValueReader.getAdValueMicros(adRevenueListener, "\$b", it, "adValue")
                RatioCalculator.computeRatio(
                    valueMicros = revenueMicros,
                    currencyDivisor = 1_000_000,
                    onResult = adRevenueListener
                )
            }

            if (isAdLoaded.compareAndSet(false, true)) {
                if (adFailedCounter.get() > 0) {
                    adCallback.onAdLoaded(amex)
                }
            }
        }
    }

    /**
     * Wraps `AdLoader.Builder(...)...loadAd(...)` in try/catch so synchronous throws
     * decrement `adFailedCounter` and emit `onAdFailedToLoad`.
     */
    private fun loadNativeAd(
        adUniqueIdPrefix: String,
        activity: Context,
        ssp: ZZS3,
        adUnit: String,
        shouldUpdateAppId: Boolean,
        eCpm: Double,
        adManagerAdRequest: Bundle,
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdViewAdListener,
        nativeTimeout: Int,
        placementId: String,
        adRevenueListener: (AdValue) -> Unit,
        onNativeLoadTimedOut: () -> Unit,
    ) {
        try {
            // One Ref per load call carries the id between the native callback and
            // BannerViewListener. A new prefix copy is made for each request, so concurrent loads
            // do not share a suffix.
            val adUniqueId = Ref.ObjectRef<String>().apply {
                this.element = adUniqueIdPrefix
            }
            AdLoader.Builder(activity, ssp.updatedAdUnitId(adUnit, shouldUpdateAppId))
                .forNativeAd {
                    // Native ads loaded here go through onNativeAdLoaded, which caches them as
                    // AdFormat2.N with a 0x0 CrackleAd. onBannerNativeAdLoaded is not called from
                    // this path.
                    onNativeAdLoaded(
                        adFailedCounter,
                        isAdLoaded,
                        adCallback,
                        ssp,
                        adUniqueId,
                        eCpm,
                        activity,
                        nativeTimeout,
                        placementId,
                        adRevenueListener,
                        it
                    )
                }
                .withAdListener(
                    BannerViewListener(
                        adFailedCounter = adFailedCounter,
                        isAdLoaded = isAdLoaded,
                        adCallback = adCallback,
                        activity = activity,
                        adUniqueId = adUniqueId,
                        onNativeLoadTimedOut = onNativeLoadTimedOut,
                    )
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder().setVideoOptions(
                        VideoOptions.Builder().setStartMuted(true).build()
                    ).build()
                )
                .build()
                .loadAd(ssp.getAdManagerAdRequest(eCpm, adManagerAdRequest))
        } catch (ex: Throwable) {
            // This is the same accounting as the other loaders. A throw while building or starting
            // the loader counts as that loader's single failure.
            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            val crashDetails = ex.stackTraceToString()
            val packageName = ReportParamsBuilder.append(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            val requestData = "&av=1.2.6.3"
            GmsVersionReporter.reportVersion(packageName, requestData, AppInfo, crashDetails)
        }
    }
}
