/*
 * Adapts Google Mobile Ads to the SSP interface: it loads full-screen, native, banner and unified
 * ads, caches each fill with AppInfo.queueAd, and later shows or destroys the cached object. Each
 * public load keeps an AtomicInteger with one slot for the main unit plus one per add-on, and an
 * AtomicBoolean set by the first fill or by the optional timeout. Failures release slots, and
 * onAdFailedToLoad fires only when the count reaches zero with the flag still clear. Requests come
 * from getAdManagerAdRequest, native fills are drawn by showNativeAd, and show calls run on the UI
 * thread.
 */
package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import tech.jalvalor.admanager.AdManagerInterstitialLoadCallback
import tech.jalvalor.admanager.AdManagerRewardedInterstitialLoadCallback
import tech.jalvalor.admanager.AdValueReader
import tech.jalvalor.admanager.AppOpenLoadCallback
import tech.jalvalor.admanager.BannerAdListener2
import tech.jalvalor.admanager.BannerViewListener
import tech.jalvalor.admanager.BannerViewTimedListener
import tech.jalvalor.admanager.FullScreenAdCallback
import tech.jalvalor.admanager.GmsVersionReporter
import tech.jalvalor.admanager.InterstitialAdListener2
import tech.jalvalor.admanager.InterstitialManagerLoadCallback
import tech.jalvalor.admanager.NameAppender2
import tech.jalvalor.admanager.RatioCalculator
import tech.jalvalor.admanager.RewardedInterstitialFixedCallback
import tech.jalvalor.admanager.RewardedInterstitialLoadCallback
import tech.jalvalor.admanager.RewardedLoadCallback
import tech.jalvalor.admanager.TouchBlockingFrameLayout
import tech.jalvalor.admanager.TouchLockLayoutFirst
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

// SSP adapter backed by Google Mobile Ads.
class ZZS3: SSP {

    /**
     * Wraps a loaded NativeAd in a CrackleNativeAd tagged with this adapter's name, copying the
     * text assets, the icon, the first image and a fresh MediaView. The NativeAd itself is passed
     * as nativeAdProperty. The show and destroy methods read the wrapped object back through ad.ad
     * and act only when it is a NativeAd.
     */
    private fun convertToCrackleNativeAd(nativeAd: NativeAd, context: Context): CrackleNativeAd {
        // A new MediaView is built on every call and bound to the ad's media content, so each
        // conversion gets its own view. When mediaContent is null, the view is left without
        // content.
        val mediaView = MediaView(context).apply {
            mediaContent = nativeAd.mediaContent
        }
        // Only the first image is used. With an empty image list both banner image fields become
        // null, and hasVideoContent is null when the ad has no media content.
        return CrackleNativeAd(
            nativeAdProperty = nativeAd,
            nativeAdSource = name,
            headline = nativeAd.headline,
            body = nativeAd.body,
            callToAction = nativeAd.callToAction,
            starRating = nativeAd.starRating,
            store = nativeAd.store,
            advertiser = nativeAd.advertiser,
            iconUri = nativeAd.icon?.uri,
            iconDrawable = nativeAd.icon?.drawable,
            bannerImageUri = (if (nativeAd.images.size > 0) nativeAd.images[0] else null)?.uri,
            bannerImageDrawable = (if (nativeAd.images.size > 0) nativeAd.images[0] else null)?.drawable,
            adMediaView = mediaView,
            hasVideoContent = nativeAd.mediaContent?.hasVideoContent()
        )
    }

    /**
     * Placed in the sv field of the exception reports written by getAdManagerAdRequest. The other
     * methods read MobileAds.getVersion() or sdkVersion instead.
     */
    private var originalGmaVersion: String = ""

    /**
     * Builds the request for every load in this adapter from a price, an extras Bundle and an
     * optional collapsible value. Each step sits in its own try block, so a failure in one is
     * reported through AppInfo.reportSspException and the later steps still run. The builder is
     * always built and returned, at worst with fewer settings on it.
     */
    private fun getAdManagerAdRequest(
        price: Double,
        bundle: Bundle = Bundle(),
        isCollapsible: String = ""
    ): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        try {
            // The price becomes whole hundredths rounded up, with a tiny bias so floating-point
            // noise does not push an exact value one step higher. For example, 1.23 gives 123 even
            // when price*100 comes out as 123.00000000000001, while 1.234 gives 124 and 0.001
            // gives 1.
            var ctValue = (ceil((price * 100) - 0.000000001)).toInt()
            // A zero result, as from a price of 0.0, adds no ct key at all. A negative price still
            // produces a negative value here; for example, -0.5 gives -50.
            if (ctValue != 0) {
                builder.addCustomTargeting("ct", ctValue.toString())
            }
            val keys = bundle.keySet()
            // Every key except content_url becomes custom targeting, including request_agent and
            // x, which the later steps also read. An empty Bundle adds nothing.
            for (key in keys) {
                // content_url is skipped as targeting and applied through setContentUrl below
                // instead.
                if (key == "content_url") {
                    continue
                }
                // Bundle.getString returns null for keys that hold non-String values, so such
                // entries are skipped rather than converted.
                val value = bundle.getString(key)
                if (value != null) {
                    builder.addCustomTargeting(key, value)
                }
            }
        } catch (e: Throwable) {
            // A failure here is reported and swallowed. The ct value and any keys added before the
            // throw stay on the builder.
            AppInfo.reportSspException(e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3")
        }
        try {
            // A null or empty URL leaves the builder's content URL unset.
            val contentUrl = bundle.getString("content_url")
            if (!contentUrl.isNullOrEmpty()) {
                builder.setContentUrl(contentUrl)
            }
        } catch (e: Throwable) {
            AppInfo.reportSspException(e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3")
        }

        try {
            // A non-empty request_agent value is set as the request agent. The same value was also
            // added as a targeting key above.
            bundle.getString("request_agent").let {
                if (!it.isNullOrEmpty()) {
                    builder.setRequestAgent(it)
                }
            }
        } catch (e: Throwable) {
            AppInfo.reportSspException(e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3")
        }
        try {
            // A non-empty x value is set as the publisher-provided id. Like request_agent, it is
            // also sent as targeting by the loop above.
            bundle.getString("x").let {
                if (!it.isNullOrEmpty()) {
                    builder.setPublisherProvidedId(it)
                }
            }
        } catch (e: Throwable) {
            AppInfo.reportSspException(e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3")
        }
        try {
            // These extras are attached for the AdMobAdapter class. The Bundle is added even when
            // none of the conditions below put anything in it.
            val extras = Bundle()

            // Consent that is explicitly false adds npa with the string value 1. True or null adds
            // nothing.
            CrackleSettings.gdprConsent?.let {
                if (!it) {
                    extras.putString("npa", "1")
                }
            }

            // Do-not-track that is explicitly true adds rdp as the integer 1. False or null adds
            // nothing.
            CrackleSettings.doNotTrackStatus?.let {
                if (it) {
                    extras.putInt("rdp", 1)
                }
            }

            // Only a non-empty value is forwarded, so callers that pass no collapsible value leave
            // the key out.
            if (isCollapsible.isNotEmpty()) {
                extras.putString("collapsible", isCollapsible)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        } catch (e: Throwable) {
            AppInfo.reportSspException(e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3")
        }
        return builder.build()
    }

    /**
     * Walks a view tree and calls destroy on each AdManagerAdView or NativeAdView it meets,
     * without descending into those two. Any other ViewGroup is searched child by child.
     * destroyBannerAd uses it on the wrappers built by the banner paths.
     */
    private fun destroyAds(
        view: View?,
        recursiveCount: Int = 0
    ) {
        // This is a depth cap. The root is depth 0 and children are visited down to depth 5, so an
        // ad view nested six levels below the root is never reached or destroyed.
        if (recursiveCount > 5) return
        view ?: return
        if (view is AdManagerAdView) {
            view.destroy()
        } else if (view is NativeAdView) {
            view.destroy()
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                destroyAds(view.getChildAt(i), recursiveCount + 1)
            }
        }
    }

    /**
     * Converts dp to whole pixels, rounding half up. For example, 320 dp at density 2.75 gives
     * 880, and 30 dp at density 1.75 gives 52.5 + 0.5 = 53.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * A new AdsError with code -1 is built on every read, so listeners never share one instance.
     * Every internal load failure and failed show in this adapter reports this same code and
     * message.
     */
    internal val internalErrorMsg: AdsError
        get() {
            return AdsError(-1, "Internal Error")
        }

    /**
     * Handles a native fill for the private loadNativeAd. It rejects fills from the
     * CrackleMediationAdapter class, stamps the unique id, caches the converted ad as AdFormat.N
     * with a 0x0 CrackleAd, and wires revenue reporting. onAdLoaded fires only for a fill that
     * wins the shared flag while the counter is still positive.
     */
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
        adRevenueListener: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        // Ads served through Crackle's own mediation adapter count as a failed load
        val mediationAdapterName = nativeAd.responseInfo?.mediationAdapterClassName
        if (mediationAdapterName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // The rejection uses up this request's slot. Failure is reported only when this was
            // the last outstanding slot and neither a fill nor the timeout has set the flag.
            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            return
        }

        // The shared id gets the fill time appended, so abc becomes abc_<millis>. The same Ref is
        // held by BannerViewListener, so the listener sees the suffixed id.
        adUniqueId.element = "${adUniqueId.element}_${System.currentTimeMillis()}"

        // The response info is handed as text to AppInfo.handleGamInteraction before the ad is
        // queued.
        nativeAd.responseInfo?.let {
            AppInfo.handleGamInteraction(activity, it.toString())
        }

        val ad = CrackleAd(
            eCpm = eCpm, width = 0, height = 0
        )

        // The cache entry is the native wrapper itself. A timeout of zero or less is replaced by
        // 55, and false is passed as the last argument, where the full-screen native paths pass
        // true.
        AppInfo.queueAd(
            activity.applicationContext,
            ssp.name,
            AdFormat.N,
            ssp.convertToCrackleNativeAd(nativeAd, activity),
            if (nativeTimeout > 0) nativeTimeout else 55,
            placementId,
            ad,
            adUniqueId.element,
            false,
        )
        // Each paid event's value in micros, read by AdValueReader, is passed with the constant
        // 1,000,000 to RatioCalculator, which also receives the revenue listener.
        nativeAd.setOnPaidEventListener {
            val revenueMicros = AdValueReader.getAdValueMicros(adRevenueListener, "\$b", it, "adValue")
            RatioCalculator.computeRatio(
                revenueMicros.toDouble(),
                1_000_000.0,
                adRevenueListener
            )
        }
        // The shared flag allows at most one onAdLoaded per load call. A fill that arrives after
        // the timeout is still cached above but is not announced.
        if (isAdLoaded.compareAndSet(false, true)) {
            if (adFailedCounter.get() > 0) {
                adCallback.onAdLoaded(ad)
            }
        }
    }

    /**
     * Main ad unit load for loadInterstitialAd. It starts an AdManagerInterstitialAd load whose
     * InterstitialManagerLoadCallback receives the shared counter, flag, listener, price, timeout
     * and placement, so the success and failure bookkeeping happen inside that callback.
     */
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
        adRevenueListener: (Double) -> Unit,
    ) {
        try {
            // updatedAdUnitId swaps in the test unit when test ads are enabled or
            // shouldUpdateAppId is true; otherwise adUnit is used as given.
            AdManagerInterstitialAd.load(
                activity,
                ssp.updatedAdUnitId(adUnit, shouldUpdateAppId),
                ssp.getAdManagerAdRequest(eCpm, adManagerAdRequest),
                InterstitialManagerLoadCallback(
                    remainingRequests = adFailedCounter,
                    completed = isAdLoaded,
                    listener = adCallback,
                    context = activity,
                    adManagerSsp = ssp,
                    cpm = eCpm,
                    timeoutSeconds = nativeTimeout,
                    placement = adLabel,
                    onPaidEvent = adRevenueListener,
                )
            )
        } catch (ex: Throwable) {
            // A synchronous throw means the load callback will never run, so the slot is released
            // here. Failure is reported only if this was the last slot and the flag is still
            // clear.
            if (adFailedCounter.decrementAndGet() == 0
                && !isAdLoaded.get()
            ) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            val crashDetails = ex.stackTraceToString()
            // The exception report goes through NameAppender2 and GmsVersionReporter with AppInfo
            // and the stack trace. It is sent after any failure callback above.
            val packageName = NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            val requestData = "&av=1.2.6.3"
            GmsVersionReporter.reportVersion(packageName, requestData, AppInfo, crashDetails)
        }
    }

    /**
     * The main app-open load. AppOpenLoadCallback queues the ad as AdFormat.AO and shares the
     * counter and flag with the add-on loads; a synchronous throw counts as this load's failure,
     * as in loadInterstitialAdManager.
     */
    private fun appOpenMainTask(
        context: Context,
        adUnitId: String,
        shouldUpdateAdUnitId: Boolean,
        price: Double,
        adPosition: Int,
        adFailedCounter: AtomicInteger,
        hasAdLoadedOrTimedOut: AtomicBoolean,
        extras: Bundle,
        crackleNewAdListener: CrackleNewAdListener,
        placementId: String,
        adRevenueListener: (Double) -> Unit,
    ) {
        try {
            AppOpenAd.load(
                context,
                updatedAdUnitId(adUnitId, shouldUpdateAdUnitId),
                getAdManagerAdRequest(price, extras),
                AppOpenLoadCallback(
                    adFailedCounter,
                    hasAdLoadedOrTimedOut,
                    crackleNewAdListener,
                    this,
                    context,
                    price,
                    adPosition,
                    placementId,
                    adRevenueListener
                )
            )
        } catch (ex: Throwable) {
            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
            val packageName = NameAppender2.appendName(this, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            GmsVersionReporter.reportVersion(packageName, "&av=1.2.6.3", AppInfo, ex.stackTraceToString())
        }
    }

    /**
     * Loads a native ad through AdLoader for a full-screen slot; loadInterstitialAd and
     * loadAppOpenAd use it for their AdFormat.FSN add-ons. Fills go to
     * onInterstitialNativeAdLoaded with adFormat, which defaults to AdFormat.I and is AdFormat.AO
     * from the app-open path. Errors and impressions go through InterstitialAdListener2, with
     * onNativeLoadTimedOut as its impression callback.
     */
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
        adRevenueListener: (Double) -> Unit,
        onNativeLoadTimedOut: () -> Unit,
        adFormat: AdFormat = AdFormat.I,
    ) {
        try {
            // Video in these native ads starts muted only if isFullScreenMuted is set when the
            // loader is built, and the AdChoices icon is placed bottom right. A later mute change
            // does not affect a loader that is already built.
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
                        adFormat,
                    )
                }
                .withAdListener(
                    InterstitialAdListener2(
                        remainingRequests = adFailedCounter,
                        isLoaded = isAdLoaded,
                        listener = adCallback,
                        context = activity,
                        onImpression = onNativeLoadTimedOut,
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
            // As in loadInterstitialAdManager, a synchronous throw releases this slot here,
            // because no listener callback will follow.
            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            val crashDetails = ex.stackTraceToString()
            val packageName = NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            val requestData = "&av=1.2.6.3"
            GmsVersionReporter.reportVersion(packageName, requestData, AppInfo, crashDetails)
        }
    }

    /**
     * Native fill handler for the full-screen native loads. Unlike onNativeAdLoaded, it queues
     * under the given adFormat with an empty unique id and passes true as the last queueAd
     * argument. It reports onAdLoaded with the eCpm value alone rather than the CrackleAd.
     */
    private fun onInterstitialNativeAdLoaded(
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdListener,
        ssp: ZZS3,
        eCpm: Double,
        activity: Context,
        nativeTimeout: Int,
        adLabel: String,
        adRevenueListener: (Double) -> Unit,
        nativeAd: NativeAd,
        adFormat: AdFormat,
    ) {
        val responseInfo = nativeAd.responseInfo
        // A fill whose mediation adapter class is CrackleMediationAdapter is rejected and counted
        // as a failed slot. Any other class, including a null response info, is accepted.
        when (responseInfo?.mediationAdapterClassName) {
            "tech.jalvalor.customadapter.CrackleMediationAdapter" -> {
                if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                    adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                return
            }

            else -> {
                nativeAd.responseInfo?.let {
                    AppInfo.handleGamInteraction(activity, it.toString())
                }
                val ad = CrackleAd(
                    eCpm = eCpm, width = 0, height = 0
                )

                // The price is carried only on the 0x0 CrackleAd, and a nativeTimeout of zero or
                // less becomes 55.
                AppInfo.queueAd(
                    activity.applicationContext,
                    ssp.name,
                    adFormat,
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
                        revenueMicros.toDouble(),
                        1_000_000.0,
                        adRevenueListener
                    )
                }
                // Only the first winner of the flag reports, and only while slots remain. A later
                // fill is cached above but not announced.
                if (isAdLoaded.compareAndSet(false, true)) {
                    if (adFailedCounter.get() > 0) {
                        adCallback.onAdLoaded(ad.eCpm)
                    }
                }
            }
        }
    }

    /**
     * Native fill handler for bannerMainTask. It draws the native ad into a fixed-size
     * RelativeLayout chosen from the first format, may wrap it in TouchLockLayoutFirst, and caches
     * that single view under the first format. The three branches differ in size, template and
     * bound assets, and each one reports its own CrackleAd size through onAdLoaded.
     */
    private fun onBannerNativeAdLoaded(
        adFailedCounter: AtomicInteger,
        isAdLoaded: AtomicBoolean,
        adCallback: CrackleNewAdViewAdListener,
        ssp: ZZS3,
        adUniqueId: Ref.ObjectRef<String>,
        activity: Context,
        eCpm: Double,
        formats: List<AdFormat>,
        bannerTimeout: Long,
        nativeTimeout: Int,
        placementId: String,
        adDisplayTime: Ref.LongRef,
        adRevenueListener: (Double) -> Unit,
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

        // The request id gets the fill time appended. The same Ref is also held by
        // BannerViewTimedListener, so the listener reads the suffixed id.
        adUniqueId.element = "${adUniqueId.element}_${System.currentTimeMillis()}"

        // Kotlin binds && before ||, so this branch takes an AdFormat.AB whose t is
        // large_anchored, or any AdFormat.LB. formats is non-empty here, because bannerMainTask
        // already read its first element.
        if (formats[0] is AdFormat.AB && (formats[0] as AdFormat.AB).t == "large_anchored" || formats[0] is AdFormat.LB) {
            // The container is 320 by 100 dp converted to pixels, and it is centred in a
            // FrameLayout parent.
            val nativeLayout = RelativeLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ssp.dpToPx(activity, 320f),
                    ssp.dpToPx(activity, 100f)
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            // The size reported to the listener is the dp size, 320 by 100, not the pixel size.
            val amex = CrackleAd(
                eCpm = eCpm, width = 320, height = 100
            )

            // The large template binds the headline, body, advertiser, icon, star rating, options
            // and call-to-action views, but no media view.
            val crackleNativeAdsBuilder = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                .setHeadlineTextViewId(R.id.headline_txt)
                .setBodyTextViewId(R.id.body_txt)
                .setAdvertiserTextViewId(R.id.secondary_txt)
                .setIconImageViewId(R.id.ad_icon)
                .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta)

            // The container is fresh, so removeAllViews clears nothing. showNativeAd returns
            // either the bound NativeAdView or, after a failure, an empty FrameLayout, and either
            // one is added.
            nativeLayout.removeAllViews()
            nativeLayout.addView(
                ssp.showNativeAd(
                    activity,
                    ssp.convertToCrackleNativeAd(nativeAd, activity),
                    crackleNativeAdsBuilder.build()
                )
            )

            nativeAd.responseInfo?.let {
                AppInfo.handleGamInteraction(activity, it.toString())
            }
            // When bannerTimeout is positive, the layout is wrapped in TouchLockLayoutFirst, which
            // shares adDisplayTime with the caller. When it is zero or less, the bare layout is
            // cached.
            val adView = if (bannerTimeout > 0) {
                TouchLockLayoutFirst(
                    context = activity,
                    timeRef = adDisplayTime,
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

            // The cache gets a one-element list holding the wrapper or the bare layout, and true
            // is passed as the last argument on this path.
            AppInfo.queueAd(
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
                    revenueMicros.toDouble(),
                    1_000_000.0,
                    adRevenueListener
                )
            }

            if (isAdLoaded.compareAndSet(false, true)) {
                if (adFailedCounter.get() > 0) {
                    adCallback.onAdLoaded(amex)
                }
            }
        } else if (formats[0] is AdFormat.RB || formats[0] is AdFormat.AB && (formats[0] as AdFormat.AB).t == "inline") {
            // Rectangle branch: an AdFormat.RB, or an AdFormat.AB whose t is inline, gets a 300 by
            // 250 dp container.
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

            // The template follows the media aspect ratio. A ratio of 1.78 (16:9 video), or no
            // media content at all, which counts as 1.0, uses the rectangle layout. A ratio of
            // 0.56 (9:16) uses the vertical rectangle layout.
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
                AppInfo.handleGamInteraction(activity, it.toString())
            }
            val adView = if (bannerTimeout > 0) {
                TouchLockLayoutFirst(
                    context = activity,
                    timeRef = adDisplayTime,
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

            AppInfo.queueAd(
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
                    revenueMicros.toDouble(),
                    1_000_000.0,
                    adRevenueListener
                )
            }
            if (isAdLoaded.compareAndSet(false, true)) {
                if (adFailedCounter.get() > 0) {
                    adCallback.onAdLoaded(amex)
                }
            }
        } else {
            // Every other first format, including AdFormat.B and an AdFormat.AB with any other t,
            // falls here and gets a 320 by 50 dp container.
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

            // The banner template binds no body, star rating or media view, so those assets are
            // not shown even when the ad has them.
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
                AppInfo.handleGamInteraction(activity, it.toString())
            }

            val myView = if (bannerTimeout > 0) {
                TouchLockLayoutFirst(
                    context = activity,
                    timeRef = adDisplayTime,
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

            AppInfo.queueAd(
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
                    revenueMicros.toDouble(),
                    1_000_000.0,
                    adRevenueListener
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
     * The main banner load. One AdLoader takes either a native ad, drawn as a banner by
     * onBannerNativeAdLoaded, or an AdManagerAdView in the sizes of the given formats, queued by
     * onBannerViewLoaded; both share the request id and impression time with the listener. The
     * request targeting follows the first format, as in loadUnifiedAdInternal.
     */
    private fun bannerMainTask(
        adFormats: List<AdFormat>,
        context: Context,
        price: Double,
        extras: Bundle,
        requestId: String,
        adUnitId: String,
        placementId: String,
        shouldUpdateAdUnitId: Boolean,
        adFailedCounter: AtomicInteger,
        hasAdLoadedOrTimedOut: AtomicBoolean,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        touchLockMs: Long,
        adPosition: Int,
        adRevenueListener: (Double) -> Unit,
        onAdImpression: () -> Unit,
    ) {
        try {
            // The id and the impression time live in Refs, so the native handler, the view handler
            // and BannerViewTimedListener all read and update the same values.
            val adRequestId = Ref.ObjectRef<String>().apply { element = requestId }
            val impressionTimeInMs = Ref.LongRef()
            // Only AdFormat.B, LB and AB pass their p value into the request's collapsible extra;
            // any other first format sends none. An empty adFormats list throws here and is
            // handled by the catch below.
            val adRequest = when (val format = adFormats[0]) {
                is AdFormat.B -> getAdManagerAdRequest(price, extras, format.p)
                is AdFormat.LB -> getAdManagerAdRequest(price, extras, format.p)
                is AdFormat.AB -> getAdManagerAdRequest(price, extras, format.p)
                else -> getAdManagerAdRequest(price, extras)
            }
            // One loader accepts either kind of fill. The AdManagerAdView sizes are every format's
            // size list joined in order, so B followed by RB offers BANNER, 300x50,
            // MEDIUM_RECTANGLE, BANNER again, LARGE_BANNER, 300x50 and 300x100.
            AdLoader.Builder(context, updatedAdUnitId(adUnitId, shouldUpdateAdUnitId))
                .forNativeAd { nativeAd ->
                    onBannerNativeAdLoaded(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdViewAdListener,
                        this,
                        adRequestId,
                        context,
                        price,
                        adFormats,
                        touchLockMs,
                        adPosition,
                        placementId,
                        impressionTimeInMs,
                        adRevenueListener,
                        nativeAd
                    )
                }
                .forAdManagerAdView({ adView ->
                    onBannerViewLoaded(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdViewAdListener,
                        this,
                        adRequestId,
                        price,
                        touchLockMs,
                        context,
                        adFormats,
                        adPosition,
                        placementId,
                        impressionTimeInMs,
                        adRevenueListener,
                        adView
                    )
                }, *adFormats.map { format ->
                    format.toAdManagerAdSize(context)
                }.flatten().toTypedArray())
                .withAdListener(
                    BannerViewTimedListener(
                        adFailedCounter,
                        hasAdLoadedOrTimedOut,
                        crackleNewAdViewAdListener,
                        context,
                        adRequestId,
                        onAdImpression,
                        touchLockMs,
                        impressionTimeInMs
                    )
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAd(adRequest)
        } catch (ex: Throwable) {
            // This is the same release-then-report rule as the other loads, here against the view
            // listener.
            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
            val packageName = NameAppender2.appendName(this, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            GmsVersionReporter.reportVersion(packageName, "&av=1.2.6.3", AppInfo, ex.stackTraceToString())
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
        adRevenueListener: (Double) -> Unit,
        onNativeLoadTimedOut: () -> Unit,
    ) {
        try {
            // The prefix becomes the unique id. onNativeAdLoaded suffixes it with the fill time,
            // and BannerViewListener reads it through the same Ref.
            val adUniqueId = Ref.ObjectRef<String>().apply {
                this.element = adUniqueIdPrefix
            }
            AdLoader.Builder(activity, ssp.updatedAdUnitId(adUnit, shouldUpdateAppId))
                .forNativeAd {
                    // Native ads loaded here go through onNativeAdLoaded, which caches them as
                    // AdFormat.N with a 0x0 CrackleAd. onBannerNativeAdLoaded is not called from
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
                        remainingRequests = adFailedCounter,
                        completed = isAdLoaded,
                        listener = adCallback,
                        context = activity,
                        adIdRef = adUniqueId,
                        onImpression = onNativeLoadTimedOut,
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
            if (adFailedCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                adCallback.onAdFailedToLoad(ssp.internalErrorMsg)
            }
            val crashDetails = ex.stackTraceToString()
            val packageName = NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv=")
            val requestData = "&av=1.2.6.3"
            GmsVersionReporter.reportVersion(packageName, requestData, AppInfo, crashDetails)
        }
    }

    /**
     * Unified load with a single slot. One AdLoader accepts a native ad or an AdManagerAdView, and
     * both are handled inline rather than through the banner handlers. Native fills are cached as
     * the converted wrapper with a 0x0 CrackleAd, and view fills as a view list with the ad's
     * reported size. Both fall back to 55 when adPosition is not positive.
     */
    private fun loadUnifiedAdInternal(
        adFormats: List<AdFormat>,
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
        adRevenuePrice: (Double) -> Unit,
        touchLockMs: Long,
        onAdLoadedCallback: () -> Unit
    ) {
        try {
            // Shared with the touch-blocking wrapper and the ad listener, which update and read it
            val impressionTimeInMs = Ref.LongRef()
            // Only AdFormat.U, LU and AU pass their p value into the collapsible extra; any other
            // first format sends none.
            val adRequest = when (adFormats[0]) {
                is AdFormat.U -> getAdManagerAdRequest(
                    price,
                    extras,
                    (adFormats[0] as AdFormat.U).p
                )

                is AdFormat.LU -> getAdManagerAdRequest(
                    price,
                    extras,
                    (adFormats[0] as AdFormat.LU).p
                )

                is AdFormat.AU -> getAdManagerAdRequest(
                    price,
                    extras,
                    (adFormats[0] as AdFormat.AU).p
                )

                else -> getAdManagerAdRequest(price, extras)
            }
            // The request id Ref is shared with BannerAdListener2, and either fill handler appends
            // the fill time to it.
            val requestIdV4 = Ref.ObjectRef<String>()
            requestIdV4.element = requestId
            val builder = AdLoader.Builder(
                context,
                updatedAdUnitId(adUnitId, shouldUpdateAdUnitId)
            ).forNativeAd { ad ->
                if (ad.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                    // A CrackleMediationAdapter fill releases the single slot. Because
                    // loadUnifiedAd starts the counter at 1, this reports failure unless the flag
                    // is already set.
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    return@forNativeAd
                }
                requestIdV4.element = "${requestIdV4.element}_${System.currentTimeMillis()}"
                ad.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
                // The native cache entry reports size 0x0, and the price is the floor price passed
                // in.
                val ca = CrackleAd(price, 0, 0)
                // isFullScreen is false for native fills here and true for the view fills below.
                AppInfo.queueAd(
                    context.applicationContext,
                    name,
                    adFormats[0],
                    convertToCrackleNativeAd(ad, context),
                    if (adPosition > 0) adPosition else 55,
                    placementId,
                    ca,
                    requestIdV4.element,
                    isFullScreen = false
                )
                ad.setOnPaidEventListener {
                    val rawValue = AdValueReader.getAdValueMicros(adRevenuePrice, "\$b", it, "adValue")
                    RatioCalculator.computeRatio(rawValue.toDouble(), 1000000.0, adRevenuePrice)
                }
                // The flag is tested first, so a fill that loses to the timeout never reads the
                // counter. A fill that wins announces only while slots remain.
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdLoaded(ca)
                }
            }

            // View fill handler: the view leaves any earlier parent, because all of that parent's
            // children are cleared. The view is then sized, optionally wrapped and cached.
            builder.forAdManagerAdView({ adView ->
                if (adView.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    return@forAdManagerAdView
                }
                requestIdV4.element = "${requestIdV4.element}_${System.currentTimeMillis()}"
                adView.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
                (adView.parent as? ViewGroup)?.removeAllViews()
                // When the AdManagerAdView reports no size, 320 by 250 is assumed for the reported
                // size.
                val ca = CrackleAd(
                    price,
                    adView.adSize?.width ?: 320,
                    adView.adSize?.height ?: 250
                )
                // A positive touchLockMs wraps the view in TouchBlockingFrameLayout, which shares
                // impressionTimeInMs with BannerAdListener2. Zero or less caches the bare view.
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
                AppInfo.queueAd(
                    context.applicationContext,
                    name,
                    adFormats[0],
                    listToQueue,
                    if (adPosition > 0) adPosition else 55,
                    placementId,
                    ca,
                    requestIdV4.element,
                    isFullScreen = true
                )
                adView.setOnPaidEventListener {
                    val rawValue = AdValueReader.getAdValueMicros(adRevenuePrice, "\$b", it, "adValue")
                    RatioCalculator.computeRatio(rawValue.toDouble(), 1000000.0, adRevenuePrice)
                }
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdLoaded(ca)
                }
            }, *adFormats.map { format ->
                format.toAdManagerAdSize(context)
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
            // Unlike the other loads, this report is sent straight through AppInfo with the live
            // MobileAds version.
            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Shows a cached app-open object. An AppOpenAd gets InterstitialFullScreenCallback and is
     * shown directly. A CrackleNativeAd is drawn with the full-screen native template and handed
     * to AppInfo.showFullScreenAd, with adPosition as its maximum duration. Any other type, or any
     * caught exception, falls through to onAdFailedToShow.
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
            if (ad is AppOpenAd) {
                // The callback is set before show so the listener and onAdFailed receive this
                // presentation's events.
                ad.fullScreenContentCallback = InterstitialFullScreenCallback(
                    crackleNewAdListener = crackleNewAdListener,
                    ad = this,
                    onAdFailed = onAdFailed
                )
                ad.show(activity)
                return
            } else if (ad is CrackleNativeAd) {
                // The view is built with the application context. The full-screen template binds
                // every asset except the options view.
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
                AppInfo.showFullScreenAd(
                    activity,
                    sspName = name,
                    containerView = nativeAdView,
                    listener = crackleAdListener,
                    newListener = crackleNewAdListener,
                    maxDurationSeconds = adPosition,
                    adObject = ad
                )
                return
            } else {
                // An unrecognised object is reported with its string form, then falls through to
                // the failure callback below.
                AppInfo.reportSspException(
                    "adAppOpen=$ad",
                    "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        // Reached only after an unknown type or a caught exception, because both successful
        // branches return.
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Follows the same flow as showAppOpenAdInternal for interstitial slots. It accepts an
     * AdManagerInterstitialAd or a CrackleNativeAd from the FSN add-on path, and adPosition
     * becomes the maximum duration of the native presentation.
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
                AppInfo.showFullScreenAd(
                    activity,
                    sspName = name,
                    containerView = nativeAdView,
                    listener = crackleAdListener,
                    newListener = crackleNewAdListener,
                    maxDurationSeconds = adPosition,
                    adObject = ad
                )
                return
            } else {
                AppInfo.reportSspException(
                    "adInterstitial=${ad}",
                    "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Converts an internal [AdFormat] value to the list of [AdSize] values
     * used by the AdManager SDK.
     */
    private fun AdFormat.toAdManagerAdSize(context: Context): List<AdSize> = when (this) {
        is AdFormat.B, is AdFormat.U           -> listOf(AdSize.BANNER, AdSize(300, 50))
        is AdFormat.LB, is AdFormat.LU  -> listOf(AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100))
        is AdFormat.RB, is AdFormat.RU -> listOf(
            AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(
                300, 50
            ), AdSize(300, 100)
        )
        is AdFormat.LeB, is AdFormat.LeU -> listOf(AdSize.LEADERBOARD, AdSize.BANNER, AdSize(300, 50))
        is AdFormat.CB  -> listOf(AdSize(w, h))
        is AdFormat.CU -> listOf(AdSize(w, h))
        is AdFormat.AB -> {
            // The adaptive size comes first. A t of inline asks for an inline adaptive size of
            // width w; any other t asks for an anchored adaptive size.
            val sizes = mutableListOf<AdSize>()
            if (t == "inline") {
                sizes.add(
                    AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            } else {
                sizes.add(
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            }
            // Fixed fallback sizes are added only when w is at least 320. With w 360 and t inline,
            // the list is the adaptive size, BANNER, 300x50, MEDIUM_RECTANGLE, LARGE_BANNER and
            // 300x100, while w 300 leaves only the adaptive size.
            if (w >= 320) {
                sizes.addAll(listOf(AdSize.BANNER, AdSize(300, 50)))
                if (t == "inline") {
                    sizes.addAll(listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize(300, 100)))
                } else if (t == "large_anchored") {
                    sizes.addAll(listOf(AdSize.LARGE_BANNER, AdSize(300, 100)))
                }
            }
            sizes
        }
        is AdFormat.AU -> {
            // Uses the same size rules as AdFormat.AB above.
            val sizes = mutableListOf<AdSize>()
            if (t == "inline") {
                sizes.add(
                    AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            } else {
                sizes.add(
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            }
            if (w >= 320) {
                sizes.addAll(listOf(AdSize.BANNER, AdSize(300, 50)))
                if (t == "inline") {
                    sizes.addAll(listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize(300, 100)))
                } else if (t == "large_anchored") {
                    sizes.addAll(listOf(AdSize.LARGE_BANNER, AdSize(300, 100)))
                }
            }
            sizes
        }
        else -> listOf(AdSize.BANNER)
    }

    // Returns an AdManager ad unit ID, optionally overriding it with a test ad unit when either
    // test mode is forced, or the Crackle SDK test mode is active via CrackleSettings.
    private fun updatedAdUnitId(adUnitId: String, testMode: Boolean): String {
        // The == true check treats a null test setting as off. Only an explicit true, or the
        // testMode argument, switches to the fixed test unit.
        return if (CrackleSettings.isTestAdEnabled() == true || testMode) {
            "/23043175892/Crackle/Publisher_TestMode"
        } else {
            adUnitId
        }
    }

    /**
     * Allows destruction of banner ads
     */
    override fun destroyBannerAd(any: Any) {
        // Destruction is posted to the main thread, and exceptions inside it are reported, not
        // rethrown.
        SdkExecutors.runOnMainThread {
            try {
                // Any ViewGroup, including a bare AdManagerAdView or a queued wrapper, goes to
                // destroyAds. Any other object is only reported with its class name.
                if (any is ViewGroup) {
                    destroyAds(any)
                } else {
                    AppInfo.reportSspException(
                        "destroyBannerAd?any=${any::class.java.name}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            } catch (t: Throwable) {
                AppInfo.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
                )
            }
        }
    }

    /**
     * Allows destruction of interstitial ads
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            // Only native wrappers are destroyed here. Google Mobile Ads full-screen objects fall
            // into the empty branch and are left as they are.
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

    /**
     * Allows destruction of rewarded ads
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

    /**
     * Allows destruction of rewarded interstitial ads
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

    /**
     * Allows destruction of app open ads
     */
    override fun destroyAppOpenAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }


    /**
     * Allows destruction of native ads
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            // The wrapped object is destroyed only when it is a NativeAd; any other wrapped type
            // is ignored.
            when (val nAd = ad.ad) {
                is NativeAd -> nAd.destroy()
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

    /**
     * Returns the version of the SDK
     */
    override val sdkVersion: String get() {
        // Read live from MobileAds on every access, in its string form.
        return MobileAds.getVersion().toString()
    }

    /**
     * Initializes the Mobile Ads SDK on a background thread.
     * Video mute / child user settings are applied before initialization.
     * @param context - Context used for SDK initialization.
     * @param onInit - callback invoked once the initialization is complete.
     */
    override fun init(
        context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, onInit: () -> Unit
    ) {
        // All of init runs on a background task, so the call returns before the SDK is ready.
        // onInit runs from the initialize completion callback.
        SdkExecutors.runBackgroundTask {
            // Set video mute
            try {
                // Only an explicit true mutes. The shared flag also makes later full-screen native
                // loads start muted.
                if (CrackleSettings.isVideoMuted == true) {
                    isFullScreenMuted.set(true)
                    MobileAds.setAppMuted(true)
                }
            } catch (e: Throwable) {
            }
            // Set underage
            try {
                // Child-directed tagging is merged into the current request configuration, so its
                // other settings survive. Failures in this step and in the mute step are swallowed
                // silently.
                if (CrackleSettings.isChildUser == true) {
                    MobileAds.setRequestConfiguration(
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).build()
                    )
                }
            } catch (e: Throwable) {
            }
            // Init ssp
            try {
                // If initialize throws, onInit is never called and the error is reported.
                MobileAds.initialize(context) {
                    onInit()
                }
            } catch (throwable: Throwable) {
                AppInfo.reportSspException(
                    throwable.stackTraceToString(),
                    "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        }
    }

    /**
     * Ten format types are accepted as add-on formats: B, LB, RB, LeB, CB, AB, I, R, RI and AO.
     * Every other format returns false.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B ||
                adFormat is AdFormat.LB ||
                adFormat is AdFormat.RB ||
                adFormat is AdFormat.LeB ||
                adFormat is AdFormat.CB ||
                adFormat is AdFormat.AB ||
                adFormat is AdFormat.I ||
                adFormat is AdFormat.R ||
                adFormat is AdFormat.RI ||
                adFormat is AdFormat.AO
    }

    /**
     * True only above 23.3.0. For example, 23.3.0 and 23.2.9 give false, while 23.3.1, 23.4.0 and
     * 24.0.0 give true.
     */
    override val isCompatibleWithPublisher: Boolean get() {
        val googleSdkVersion = MobileAds.getVersion()
        return googleSdkVersion.majorVersion >= 23 &&
                (googleSdkVersion.majorVersion != 23 || googleSdkVersion.minorVersion >= 3) &&
                (googleSdkVersion.majorVersion != 23 || googleSdkVersion.minorVersion != 3 || googleSdkVersion.microVersion > 0)
    }

    /**
     * App-open load. The main AppOpenAd load runs on the main thread. Each AdFormat.FSN add-on
     * with a non-empty unit loads a native ad on a background task, cached as AdFormat.AO. Any
     * other add-on entry is counted as a failure at once and reported.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adUnitIdList: Map<AdFormat, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        pfi: Boolean,
        fis: Boolean,
    ) {

        // With two add-on entries the counter starts at 3. Suppose the main load throws (2), one
        // entry is not FSN (1), and the FSN fill is rejected as a CrackleMediationAdapter fill
        // (0). That last decrement sends the single onAdFailedToLoad, unless the timeout had
        // already set the flag.
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.keys.size + 1)

        // If the timeout fires first, it takes the flag and reports failure while slots remain. A
        // fill that arrives later is still cached by its handler but is never announced, and
        // failures that arrive later see the flag set and stay silent.
        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        SdkExecutors.runOnMainThread {
            // fis selects the test unit, impressions becomes adPosition, and age becomes the
            // placement id given to the load callback.
            appOpenMainTask(
                context, adUnitId, fis, floorPrice, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue
            )
        }

        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                // An FSN key with an empty unit id takes the else branch and is counted as a
                // failed slot, the same as an unsupported format.
                if (it.key is AdFormat.FSN && auid.isNotEmpty()) {


                    // The add-on reuses loadInterstitialNativeAd with AdFormat.AO and passes
                    // sspLoadListener as the impression callback.
                    SdkExecutors.runBackgroundTask {
                        loadInterstitialNativeAd(
                            context, this, auid, fis, price, bundle, adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, impressions, age, adAgentRevenue, sspLoadListener, AdFormat.AO
                        )
                    }


                } else {
                    // This synchronous decrement can itself end the load, when the main load and
                    // the earlier add-ons have already failed.
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in APO, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

    /**
     * Banner load. The main AdLoader load, native or AdManagerAdView, runs on a background task,
     * and each AdFormat.FSN add-on loads a native-only banner through loadBannerWithAdLoader. The
     * values take new roles: isoLangsDotNotation is the request id, age the placement id,
     * baseRequestId the touch-lock time, impressions the ad position and sspLoadListener the
     * impression callback.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        pricePoint: Double,
        externalRequestId: Any,
        adUnitIdList: Map<AdFormat, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        inclusionListMode: Boolean,
        age: String,
        isoLangsDotNotation: String,
        interstitialEnabled: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.size + 1)

        // A positive timeout schedules the same flag-or-fail check as the other loads. Zero or
        // less schedules nothing, so only fills and failures end the load.
        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        // The main load runs on its own background task while the add-ons are scheduled below, so
        // their completion order is not fixed.
        SdkExecutors.runBackgroundTask {
            bannerMainTask(
                adFormat,
                context,
                pricePoint,
                bundle,
                isoLangsDotNotation,
                adUnitId,
                age,
                fis,
                adFailedCounter,
                hasAdLoadedOrTimedOut,
                crackleNewAdViewAdListener,
                baseRequestId,
                impressions,
                adAgentRevenue,
                sspLoadListener
            )
        }

        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                if (it.key is AdFormat.FSN && auid.isNotEmpty()) {


                    SdkExecutors.runBackgroundTask {
                        // Add-on banners get the same request id, lock time, refresh value and
                        // placement as the main load, but only a native fill is accepted.
                        loadBannerWithAdLoader(
                            isoLangsDotNotation,
                            context,
                            this,
                            auid,
                            fis,
                            price,
                            bundle,
                            adFailedCounter,
                            hasAdLoadedOrTimedOut,
                            crackleNewAdViewAdListener,
                            adFormat,
                            baseRequestId,
                            impressions,
                            age,
                            adAgentRevenue,
                            sspLoadListener
                        )
                    }


                } else {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in BAN, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

    /**
     * Interstitial load. The main AdManagerInterstitialAd load runs on the main thread. Only
     * AdFormat.FSN add-ons with a non-empty unit are loaded, as native ads cached under
     * AdFormat.I; every other entry releases its slot as a failure at once.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adUnitIdList: Map<AdFormat, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        pfi: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.keys.size + 1)

        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        SdkExecutors.runOnMainThread {
            loadInterstitialAdManager(
                context, this, adUnitId, fis, floorPrice, bundle, adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, impressions, age, adAgentRevenue
            )
        }

        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                if (it.key is AdFormat.FSN && auid.isNotEmpty()) {


                    SdkExecutors.runBackgroundTask {
                        // sspLoadListener is passed as the native loader's impression callback.
                        loadInterstitialNativeAd(
                            context, this, auid, fis, price, bundle, adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, impressions, age, adAgentRevenue, sspLoadListener
                        )
                    }


                } else {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in INT, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

    /**
     * Native load without add-ons. There is no add-on map, so the counter starts at 1.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        isoLangsDotNotation: String,
        inclusionListMode: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // With one slot, a single rejection or synchronous failure reports onAdFailedToLoad at
        // once, unless the timeout has already set the flag.
        val adFailedCounter = AtomicInteger(1)

        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        SdkExecutors.runBackgroundTask {
            // isoLangsDotNotation is the unique-id prefix, impressions the cache timeout given to
            // queueAd, and age the placement id.
            loadNativeAd(
                isoLangsDotNotation,
                context,
                this,
                adUnitId,
                fis,
                floorPrice,
                bundle,
                adFailedCounter,
                hasAdLoadedOrTimedOut,
                crackleNewAdViewAdListener,
                impressions,
                age,
                adAgentRevenue,
                sspLoadListener
            )
        }

    }

    /**
     * Rewarded load. The main RewardedAd load runs on the main thread. An add-on may be
     * AdFormat.I, an AdManager interstitial started on the main thread. It may be AdFormat.FSN, a
     * native ad cached as AdFormat.R and loaded on a background task. It may be AdFormat.RI, a
     * rewarded interstitial started on the main thread. Entries of any other format, or with an
     * empty unit id, release their slot at once.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adUnitIdList: Map<AdFormat, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        pfi: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.keys.size + 1)

        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        SdkExecutors.runOnMainThread {
            // This resolves to the companion's loadRewardedAd, whose parameter list differs from
            // this override.
            loadRewardedAd(
                context, this, adUnitId, fis, floorPrice, bundle, adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, impressions, age, adAgentRevenue
            )
        }

        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                if (it.key is AdFormat.I && auid.isNotEmpty()) {

                    SdkExecutors.runOnMainThread {
                        loadAdManagerInterstitial(
                            context,
                            this,
                            auid,
                            fis,
                            price,
                            bundle,
                            adFailedCounter,
                            hasAdLoadedOrTimedOut,
                            crackleNewAdListener,
                            impressions,
                            age,
                            adAgentRevenue
                        )
                    }

                } else if (it.key is AdFormat.FSN && auid.isNotEmpty()) {


                    SdkExecutors.runBackgroundTask {
                        loadNativeAdWithAdLoader(
                            context, this, auid, fis, price, bundle, adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, impressions, age, adAgentRevenue, sspLoadListener
                        )
                    }


                } else if (it.key is AdFormat.RI && auid.isNotEmpty()) {


                    SdkExecutors.runOnMainThread {
                        loadRewardedInterstitialAddOn(
                            context, this, auid, fis, price, bundle, adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, impressions, age, adAgentRevenue
                        )
                    }


                } else {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in RWD, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

    /**
     * Rewarded-interstitial load with the same slot-and-flag scheme under other parameter names.
     * feignIdPriceFloorMap holds the add-ons, delay is the timeout, ssi picks the test unit,
     * gbidRequestTimeout is the extras Bundle, ssid the priority, sspNetwork the placement and
     * forBid the revenue listener. Only AdFormat.I and AdFormat.FSN add-ons are loaded.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        callback: () -> Unit,
        forBid: (Double) -> Unit,
        priceFloor: Double,
        sspFullRwiRate: Any,
        feignIdPriceFloorMap: Map<AdFormat, Pair<String, Double>>,
        priceEnvelopeHeight: Long,
        loadTimeout: Long,
        gbidRequestTimeout: Bundle,
        ssid: Int,
        delay: Long,
        sspNetwork: String,
        ssb: Boolean,
        ssi: Boolean
    ) {
        val allAdFormatFulfilled = AtomicBoolean(false)
        // One slot for the main unit plus one per add-on entry, so two add-ons give 3.
        val totalAdFormat = AtomicInteger(feignIdPriceFloorMap.size + 1)
        // Here delay acts as the timeout; zero or less schedules nothing.
        if (delay > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (allAdFormatFulfilled.compareAndSet(false, true)
                    && totalAdFormat.get() > 0
                ) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, delay)
        }
        SdkExecutors.runOnMainThread {
            // This resolves to the companion's loadRewardedInterstitialAd, which uses
            // RewardedInterstitialFixedCallback.
            loadRewardedInterstitialAd(
                context, this, adUnitId, ssi, priceFloor, gbidRequestTimeout, totalAdFormat, allAdFormatFulfilled,
                crackleNewAdListener, ssid, sspNetwork, forBid
            )
        }
        try {
            for ((adFormat, adValue) in feignIdPriceFloorMap) {
                val adUnitId = adValue.first
                val adPriceFloor = adValue.second

                when {
                    // This add-on loads an AdManagerInterstitialAd, but with
                    // AdManagerRewardedInterstitialLoadCallback rather than the plain interstitial
                    // callback.
                    adFormat is AdFormat.I && adUnitId.isNotEmpty() -> {
                        SdkExecutors.runOnMainThread {
                            loadAdManagerRewardedInterstitial(
                                context, this, adUnitId, ssi, adPriceFloor, gbidRequestTimeout,
                                totalAdFormat, allAdFormatFulfilled, crackleNewAdListener,
                                ssid, sspNetwork, forBid
                            )
                        }
                    }
                    adFormat is AdFormat.FSN && adUnitId.isNotEmpty() -> {
                        SdkExecutors.runBackgroundTask {
                            // callback becomes the impression callback of the native loader, and
                            // fills are cached as AdFormat.RI.
                            loadNativeAdForRewardedInterstitial(
                                context, this, adUnitId, ssi, adPriceFloor, gbidRequestTimeout,
                                totalAdFormat, allAdFormatFulfilled, crackleNewAdListener,
                                ssid, sspNetwork, forBid, callback
                            )
                        }
                    }
                    // All other adFormats are not supported for RWI format
                    else -> {
                        if (totalAdFormat.decrementAndGet() == 0
                            && !allAdFormatFulfilled.get()
                        ) {
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        AppInfo.reportSspException(
                            "Add on ad format called in RWI, adUnitId = $adUnitId " +
                                "adFormat = $adFormat", "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                        )
                    }
                }
            }
        } catch (th: Throwable) {
            AppInfo.reportSspException(
                th.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Unified load with a single slot. feignIdPriceFloorMap is not read, so no add-ons run, and
     * delay is the timeout. The values take new roles: gbidRequestTimeout is the extras,
     * adKnownType the request id, adTypeHint the test-unit switch, ssid the ad position,
     * sspNetwork the placement, loadTimeout the touch-lock time and callback the listener's
     * impression callback.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        callback: () -> Unit,
        forBid: (Double) -> Unit,
        priceFloor: Double,
        sspFullRwiRate: Any,
        feignIdPriceFloorMap: Map<AdFormat, Pair<String, Double>>,
        priceEnvelopeHeight: Long,
        loadTimeout: Long,
        gbidRequestTimeout: Bundle,
        ssid: Int,
        delay: Long,
        ssb: Boolean,
        sspNetwork: String,
        extra: String,
        adKnownType: String,
        ssi: Boolean,
        adTypeHint: Boolean
    ) {
        val allAdFormatFulfilled = AtomicBoolean(false)
        val totalAdFormat = AtomicInteger(1)
        if (delay > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (allAdFormatFulfilled.compareAndSet(false, true)
                    && totalAdFormat.get() > 0
                ) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, delay)
        }

        SdkExecutors.runBackgroundTask {
            loadUnifiedAdInternal(
                adFormat, priceFloor, gbidRequestTimeout, adKnownType,
                context, adUnitId, adTypeHint, totalAdFormat, allAdFormatFulfilled,
                crackleNewAdViewAdListener, ssid, sspNetwork, forBid,
                loadTimeout, callback
            )
        }
    }

    /**
     * Passes the WebView straight to MobileAds.registerWebView with no try block, so any exception
     * reaches the caller.
     */
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    /**
     * Any volume other than exactly 1.0 sets the shared mute flag. So 0.5 makes later full-screen
     * and app-open native loads start muted, while 1.0 clears the flag. Errors are swallowed.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        try {
            isFullScreenMuted.set(!(volume == 1.0))
            MobileAds.setAppVolume(volume.toFloat())
        } catch (_: Throwable) {
        }
    }

    /**
     * Attaches a NativeAd to views the caller has already built, in one of two modes, and returns
     * the NativeAdView. Any other wrapped type, or a caught exception, returns an empty
     * FrameLayout built from context.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>,
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // The NativeAdView is created with the container's context, not with the context
                // argument.
                val adNativeView =
                    NativeAdView(container.context)
                // With a mainView, clickableViews is read by position and must hold at least five
                // views: 0 icon, 1 headline, 2 advertiser, 3 body, 4 call to action. Fewer views
                // throw, and the method then returns the empty FrameLayout.
                if (mainView != null) {
                    adNativeView.addView(mainView)
                    adNativeView.iconView = clickableViews[0]
                    adNativeView.headlineView = clickableViews[1]
                    adNativeView.advertiserView = clickableViews[2]
                    adNativeView.bodyView = clickableViews[3]
                    adNativeView.callToActionView = clickableViews[4]
                    // A media view that is neither a MediaView nor an ImageView is not registered.
                    when (mediaView) {
                        is MediaView -> {
                            adNativeView.mediaView = mediaView
                        }

                        is ImageView -> {
                            adNativeView.imageView = mediaView
                        }
                    }
                    adNativeView.setNativeAd(nativeAd)
                } else {
                    // Without a mainView, each view is matched by its Int tag: 1 headline, 3 icon,
                    // 4 body, 5 call to action and 8 advertiser. Views with other numbers are
                    // ignored.
                    for (clickReportView in clickableViews) {
                        // A view with no tag is skipped. A tag that is not an Int throws
                        // ClassCastException, which ends the method with the empty FrameLayout.
                        val clickReportViewTag =
                            (clickReportView.tag ?: continue) as Int
                        when (clickReportViewTag) {
                            3 -> {
                                adNativeView.iconView = clickReportView
                            }

                            1 -> {
                                adNativeView.headlineView = clickReportView
                            }

                            4 -> {
                                adNativeView.bodyView = clickReportView
                            }

                            5 -> {
                                adNativeView.callToActionView = clickReportView
                            }

                            8 -> {
                                adNativeView.advertiserView = clickReportView
                            }
                        }
                    }

                    if (mediaView != null) {
                        // The media view must already sit in a ViewGroup. If it has no parent,
                        // the ad is set on the tagged views alone and the bare ad view is returned.
                        val oldView = mediaView.parent
                        if (oldView is ViewGroup) {
                            val oldViewGroup = oldView
                            // The media view is moved: it leaves its old parent and goes inside
                            // the ad view, which is then added to that same parent.
                            oldViewGroup.removeView(mediaView)
                            // The ad view is added to the old parent directly only when it is a Relative or a Frame layout
                            val valid =
                                oldViewGroup is RelativeLayout || oldViewGroup is FrameLayout
                            var newParentView: View = mediaView
                            // For any other parent type, a MediaView showing video is replaced
                            // inside the ad view by a PlaceholderView. The detached MediaView then
                            // gets its media content set again from the NativeAd.
                            if (!valid && mediaView is MediaView) {
                                val mediaContent =
                                    mediaView.mediaContent
                                if (mediaContent != null && mediaContent.hasVideoContent()) {
                                    newParentView = PlaceholderView(
                                        container.context
                                    )
                                    mediaView.mediaContent =
                                        (nativeAd as NativeAd).mediaContent
                                }
                            }
                            adNativeView.addView(
                                newParentView,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                            when (newParentView) {
                                is MediaView -> {
                                    adNativeView.mediaView = newParentView
                                }

                                is ImageView -> {
                                    adNativeView.imageView = newParentView
                                }
                            }
                            adNativeView.setNativeAd(nativeAd)
                            val params = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // Relative and Frame layouts take the ad view with match-parent
                            // params. Any other parent has the ad view measured and laid out to
                            // its own current width and height first, so a 0x0 parent yields a 0x0
                            // ad view.
                            if (valid) {
                                oldViewGroup.addView(adNativeView, params)
                            } else {
                                adNativeView.measure(
                                    View.MeasureSpec.makeMeasureSpec(oldViewGroup.width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(oldViewGroup.height, View.MeasureSpec.EXACTLY)
                                )
                                adNativeView.layout(0, 0, oldViewGroup.width, oldViewGroup.height)
                                oldViewGroup.addView(adNativeView)
                            }
                        } else {
                            adNativeView.setNativeAd(nativeAd)
                        }
                    } else {
                        adNativeView.setNativeAd(nativeAd)
                    }
                }
                return adNativeView
            }
        } catch (th: Throwable) {
            AppInfo.reportSspException(
                th.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Runs the show on the UI thread. delay becomes the maximum duration for native app-open
     * presentations, and callbackOnClose becomes the onAdFailed hook of the full-screen callback.
     */
    override fun showAppOpenAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?, crackleNewAdListener: CrackleNewAdListener, callbackOnClose: () -> Unit, forBid: (Double) -> Unit, delay: Int) {
        activity.runOnUiThread {
            showAppOpenAdInternal(ad, activity, crackleAdListener, crackleNewAdListener, delay, callbackOnClose)
        }
    }

    /**
     * Runs the show on the UI thread. skipOffSet becomes the maximum duration for native
     * presentations, and callbackOnClose becomes the onAdFailed hook of the full-screen callback.
     */
    override fun showInterstitialAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?, crackleNewAdListener: CrackleNewAdListener, callbackOnClose: () -> Unit, forBid: (Double) -> Unit, skipOffSet: Int) {
        activity.runOnUiThread {
            showInterstitialAdInternal(ad, activity, crackleAdListener, crackleNewAdListener, skipOffSet, callbackOnClose)
        }
    }

    /**
     * Inflates the binder's layout, fills each bound asset from the NativeAd, registers the assets
     * on a new NativeAdView and returns that view. A wrapper that holds no NativeAd, or an outer
     * failure, returns an empty FrameLayout. Each asset has its own try block, so a missing id or
     * a null lookup drops only that asset.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                val nativeAdView = NativeAdView(context)
                val mediaView = MediaView(context)

                // The layout is inflated with no parent, so its root view gets no layout params
                // from a parent.
                val adNativeView = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                try {
                    // An id of -1 means the binder did not set that asset, and the asset is
                    // skipped entirely.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headlineTextViewId = adNativeView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            headlineTextViewId!!.text = nativeAd.headline
                            nativeAdView.headlineView = headlineTextViewId
                        } else {
                            // A null headline hides the view but keeps its space. The !! throws if
                            // the layout lacks the id, and that is caught below.
                            headlineTextViewId!!.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    AppInfo.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val callToActionButtonId =
                            adNativeView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A call-to-action view that is not a TextView, such as a custom layout,
                        // is registered without setting text. A null callToAction hides the view.
                        when {
                            callToActionButtonId !is TextView && nativeAd.callToAction != null -> {
                                nativeAdView.callToActionView = callToActionButtonId
                            }
                            callToActionButtonId is TextView && nativeAd.callToAction != null -> {
                                callToActionButtonId.text = nativeAd.callToAction
                                nativeAdView.callToActionView = callToActionButtonId
                            }
                            else -> {
                                callToActionButtonId!!.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (e: Throwable) {
                    AppInfo.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val adImageViewGroupId =
                            adNativeView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        // The MediaView built above is placed only when the layout has the media
                        // container. It is registered as the media view even if the container
                        // lookup returned null.
                        if (nativeAd.mediaContent != null) {
                            mediaView.mediaContent = nativeAd.mediaContent
                            adImageViewGroupId?.addView(mediaView)
                            nativeAdView.mediaView = mediaView
                        } else {
                            adImageViewGroupId!!.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    AppInfo.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyTextViewId =
                            adNativeView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            bodyTextViewId!!.text = nativeAd.body
                            nativeAdView.bodyView = bodyTextViewId
                        } else {
                            bodyTextViewId!!.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    AppInfo.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name
                            + "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val iconImageViewId =
                            adNativeView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            iconImageViewId!!.setImageDrawable(nativeAd.icon?.drawable)
                            nativeAdView.iconView = iconImageViewId
                        } else {
                            // A missing icon uses GONE while the other missing assets use
                            // INVISIBLE, so only the icon gives up its space.
                            iconImageViewId!!.visibility = View.GONE
                        }
                    }
                } catch (e: Throwable) {
                    AppInfo.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    // The rating block runs only when the ad has a rating and the binder sets the
                    // rating container.
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1
                        && nativeAd.starRating != null) {
                        try {
                            val starRatingContentViewGroupId = adNativeView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            val noOfStars = nativeAd.starRating?.toFloat()
                            when {
                                // A rating of 4.0 or lower hides the container, while 4.5 shows
                                // it. The container itself, not the RatingBar, is registered as
                                // the star rating view.
                                noOfStars == null || noOfStars <= 4.0f -> {
                                    starRatingContentViewGroupId!!.visibility = View.GONE
                                }
                                else -> {
                                    starRatingContentViewGroupId!!.visibility = View.VISIBLE
                                    val ratingBar = RatingBar(context)
                                    ratingBar.numStars = 5
                                    ratingBar.rating = noOfStars
                                    nativeAdView.starRatingView = starRatingContentViewGroupId
                                }
                            }
                        } catch (_: Throwable) {
                        }
                    }
                } catch (e: Throwable) {
                    AppInfo.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name + "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advertiserTextViewId =
                            adNativeView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)

                        // The same text view shows the store when it is present, else the
                        // advertiser, and registers under the matching role. With both empty, the
                        // view is hidden.
                        if (!nativeAd.store.isNullOrEmpty()) {
                            advertiserTextViewId!!.text = nativeAd.store
                            nativeAdView.storeView = advertiserTextViewId
                        } else if(!nativeAd.advertiser.isNullOrEmpty()) {
                            advertiserTextViewId!!.text = nativeAd.advertiser
                            nativeAdView.advertiserView = advertiserTextViewId
                        }else {
                            advertiserTextViewId!!.visibility = View.INVISIBLE
                        }
                    }

                } catch (e: Throwable) {
                    AppInfo.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                // Assign native ad object to the native view.
                nativeAdView.setNativeAd(nativeAd)
                // Any children of the NativeAdView are cleared, so the inflated layout becomes its
                // only child.
                nativeAdView.removeAllViews()
                // Add the ad native view holder to the native container
                nativeAdView.addView(adNativeView)
                return nativeAdView
            } else {
                AppInfo.reportSspException(
                    "adNative=$ad", "ssp=s" +
                            name + "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }

        } catch (e: Throwable) {
            AppInfo.reportSspException(
                e.stackTraceToString(), "ssp=s" + name +
                        "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        // This is the fallback for every failure and for a wrapper that does not hold a NativeAd.
        return FrameLayout(context)
    }

    override val adapterVersion: String get() {
        return "1.2.6.3"
    }

    /**
     * This value follows ssp=s in every exception report and is the name under which fills are
     * queued.
     */
    override val name: String get() {
        return "3"
    }

    override val isInitRequired: Boolean get() {
        return false
    }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override val isInterstitialSupported: Boolean get() {
        return true
    }

    override val isAppOpenSupported: Boolean get() {
        return true
    }

    /**
     * Header bidding is not offered, which matches the empty getBid below.
     */
    override fun isBidSupported(): Boolean {
        return false
    }

    override val isCachingSupported: Boolean get() {
        return true
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
      return true
    }

    override fun canPassKeyValueInReporting(): Int {
        return 1
    }

    override fun isCrackleTestAdSupported(): Boolean {
        return true
    }

    override fun isAdAttributionEnabled(): Boolean {
        return false
    }

    /**
     * Does nothing: no bid is requested and crackleInAppListener is never called.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        extras: Map<AdFormat, Pair<String, Double>>,
        timeout: Long,
        cache: Boolean,
        extraId: String,
        crackleInAppListener: CrackleInAppListener
    ) {
        //No need as it doesn't support header bidding
    }

    /**
     * Runs the show on the UI thread. id becomes the ad unit index for native presentations, and
     * callback becomes the finish hook of the full-screen callback.
     */
    override fun showRewardedAd(
        activity: Activity,
        any: Any,
        crackleListener: CrackleAdListener?,
        crackleVideoListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        onAdRevenuePaidEvent: (Double) -> Unit,
        id: Int
    ) {
        activity.runOnUiThread {
            showRewardedAdBody(any, activity, this, crackleListener, crackleVideoListener, id, crackleUserRewardListener, callback)
        }
    }

    /**
     * Runs the show on the UI thread, with the same argument roles as showRewardedAd, through
     * showRewardedInterstitialAdBody.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        any: Any,
        crackleListener: CrackleAdListener?,
        crackleVideoListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        onAdRevenuePaidEvent: (Double) -> Unit,
        id: Int
    ) {
        activity.runOnUiThread {
            showRewardedInterstitialAdBody(any, activity, this, crackleListener, crackleVideoListener, id, crackleUserRewardListener, callback)
        }
    }

    /**
     * Holds a shared instance, the process-wide mute flag, and the rewarded, rewarded-interstitial
     * and add-on banner loaders. These functions receive the adapter as ssp because they have no
     * instance of their own.
     */
    companion object {
        /**
         * A shared instance created when the companion is first used. Other instances can still be
         * constructed, and they all share isFullScreenMuted.
         */
        val instance = ZZS3()
        private const val GMA_ADAPTER = "tech.jalvalor.customadapter.CrackleMediationAdapter"

        /**
         * The mute setting lives in the companion object, so it is shared by all instances and
         * applies to full-screen and app-open native video. Banners always start muted.
         *
         * This mute flag is shared by every instance because it lives in the companion object. It
         * is read when each native AdLoader is built, so a later change affects only later loads.
         */
        private val isFullScreenMuted = AtomicBoolean(false)

        // Banner ad loading: builds the banner views, wires their callbacks and starts the ad loader.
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
            adFormat: List<AdFormat>,
            adLockTime: Long,
            adRefresh: Int,
            placementId: String,
            adValueCallback: ((Double) -> Unit),
            bannerAdTimeOut: () -> Unit,
        ) {
            try {
                // Shared with the listeners, which read the updated values later
                val adRequestId = Ref.ObjectRef<String>()
                adRequestId.element = requestId
                val impressionTimeInMs = Ref.LongRef()
                // Native-only loader for the FSN add-ons of loadBannerAd. Unlike bannerMainTask,
                // it registers no AdManagerAdView sizes, so only native fills can arrive.
                val adLoaderBuilder = AdLoader.Builder(
                    context,
                    ssp.updatedAdUnitId(adUnitForAddOn, addOnEnabled)
                ).forNativeAd { nativeAd ->
                    // An ad served through Crackle's own mediation adapter counts as a failure here
                    if (nativeAd.responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                            adListener.onAdFailedToLoad(ssp.internalErrorMsg)
                        }
                        return@forNativeAd
                    }
                    adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
                    // The container starts at 320 by 50 dp and is resized in the branches below
                    // that need a larger slot.
                    val bannerContainer: ViewGroup = RelativeLayout(context)
                    bannerContainer.layoutParams = FrameLayout.LayoutParams(
                        ssp.dpToPx(context, 320f), ssp.dpToPx(context, 50f)
                    ).apply { gravity = Gravity.CENTER }
                    // width and height follow the container size and are copied into cad after
                    // each change, because cad was built with the 320 by 50 defaults.
                    var width = 320
                    var height = 50
                    val cad = CrackleAd(
                        price, width, height
                    )
                    val adFormatReceived = adFormat[0]
                    // The layout depends on the first format. AB with large_anchored, and LB, get
                    // 320x100 with the large template. AB with inline, and RB, get 300x250 with a
                    // rectangle template picked by aspect ratio. Everything else keeps 320x50 with
                    // the banner template.
                    val binder: CrackleNativeAdViewBinder = when (adFormatReceived) {
                        is AdFormat.AB -> {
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
                                    // For example, a media aspect ratio of 0.8 picks the vertical
                                    // rectangle template and reports 300x250.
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
                        }

                        is AdFormat.LB -> {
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

                        is AdFormat.RB -> {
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

                    bannerContainer.removeAllViews()
                    bannerContainer.addView(
                        ssp.showNativeAd(
                            context, ssp.convertToCrackleNativeAd(nativeAd, context), binder
                        )
                    )
                    nativeAd.responseInfo?.also {
                        AppInfo.handleGamInteraction(
                            context, it.toString()
                        )
                    }
                    // A positive adLockTime wraps the container in TouchLockLayoutFirst, which
                    // shares impressionTimeInMs with BannerViewTimedListener; otherwise the
                    // container is cached bare.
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
                    // Cached under the received format with false as the last argument, where
                    // onBannerNativeAdLoaded passes true.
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
                    nativeAd.setOnPaidEventListener { adValue ->
                        RatioCalculator.computeRatio(
                            AdValueReader.getAdValueMicros(adValueCallback, "\$b", adValue, "adValue").toDouble(),
                            1000000.0,
                            adValueCallback
                        )
                    }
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
                // Add-on banner video always starts muted, whatever isFullScreenMuted holds.
                val options = NativeAdOptions.Builder().setVideoOptions(
                    VideoOptions.Builder().setStartMuted(true).build()
                ).build()
                adLoaderBuilder.withNativeAdOptions(options).build().loadAd(
                    ssp.getAdManagerAdRequest(price, extras)
                )
            } catch (th: Throwable) {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    adListener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                val appInfo = AppInfo
                val stackTrace = th.stackTraceToString()
                GmsVersionReporter.reportVersion(
                    NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    appInfo,
                    stackTrace
                )
            }
        }

        /**
         * View fill handler for bannerMainTask. It rejects CrackleMediationAdapter fills, detaches
         * the view from any earlier parent, may wrap it, and caches it under the first format with
         * the ad's reported size.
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
            adFormat: List<AdFormat>,
            adRefresh: Int,
            placementId: String,
            impressionTime: Ref.LongRef,
            adValueCallback: (Double) -> Unit,
            adView: AdManagerAdView
        ) {
            val responseInfo = adView.responseInfo
            // An ad served through Crackle's own mediation adapter counts as a failure here
            if (responseInfo?.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    adListener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                return
            }
            adRequestId.element = "${adRequestId.element}_${System.currentTimeMillis()}"
            // Starts as the ad view itself and becomes the wrapper when a lock time is set, so the
            // cache holds whichever view is outermost.
            var adContainer: ViewGroup = adView
            (adContainer.parent as? ViewGroup)?.removeAllViews()
            // A missing ad size falls back to 320 by 250 in the reported size.
            val cad = CrackleAd(price, adView.adSize?.width ?: 320, adView.adSize?.height ?: 250)
            adView.responseInfo?.also {
                AppInfo.handleGamInteraction(
                    context, it.toString()
                )
            }
            if (adLockTime > 0) {
                val touchLockedAdView =
                    TouchLockLayoutFirst(context, impressionTime, adLockTime).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        addView(adView)
                    }
                adContainer = touchLockedAdView
            }
            // A refresh value of zero or less becomes 55, and false is passed as the last argument
            // here.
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
                    AdValueReader.getAdValueMicros(adValueCallback, "\$b", adValue, "adValue").toDouble(),
                    1000000.0,
                    adValueCallback
                )
            }
            if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                adListener.onAdLoaded(cad)
            }
        }

        // Rewarded and rewarded interstitial load paths of ZZS3, with their
        // native ad handlers and paid-event handling.
        // Members used here but declared elsewhere in the class:
        //   private fun NativeAd.convertToCrackleNativeAd(context: Context): CrackleNativeAd
        //   internal val internalErrorMsg: AdsError
        //   private fun updatedAdUnitId(adUnitId: String, useTestId: Boolean): String
        //   fun getAdManagerAdRequest(floorPrice: Double, extras: Bundle, keyword: String? = null): AdManagerAdRequest
        //   val name: String
        /**
         * This shared native-ad handler is used by the rewarded add-on AdLoader. It queues the ad
         * under AdFormat.R, unless the fill came from the Crackle adapter.
         */
        private val onNativeAdLoaded = nativeAdLoadedListener@{ failedCount: AtomicInteger,
                                         hasLoadedOrTimedOut: AtomicBoolean,
                                         listener: CrackleNewAdListener,
                                         ssp: ZZS3,
                                         floorPrice: Double,
                                         context: Context,
                                         priority: Int,
                                         placement: String,
                                         paidEventListener: (Double) -> Unit,
                                         nativeAd: NativeAd ->
            val mediationAdapterClassname = nativeAd.responseInfo?.mediationAdapterClassName
            // The rejection is counted like any other failed slot and ends the handler.
            if (mediationAdapterClassname == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                return@nativeAdLoadedListener
            }
            nativeAd.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
            val crackleAd = CrackleAd(floorPrice, 0, 0)
            // Queued under AdFormat.R with an empty id and true as the last argument. The listener
            // gets only the floor price as the eCpm.
            AppInfo.queueAd(
                context.applicationContext,
                ssp.name,
                AdFormat.R,
                ssp.convertToCrackleNativeAd(nativeAd, context),
                if (priority > 0) priority else 55,
                placement,
                crackleAd,
                "",
                true
            )
            nativeAd.setOnPaidEventListener { adValue ->
                val extractedAdValue = AdValueReader.getAdValueMicros(paidEventListener, "\$b", adValue, "adValue")
                RatioCalculator.computeRatio(extractedAdValue.toDouble(), 1000000.0, paidEventListener)
            }
            if (hasLoadedOrTimedOut.compareAndSet(false, true) && failedCount.get() > 0) {
                listener.onAdLoaded(crackleAd.eCpm)
            }
        }

        /**
         * Main rewarded load, started on the main thread by loadRewardedAd. RewardedLoadCallback
         * gets the shared counter, flag, listener and placement, so it does the success and
         * failure bookkeeping.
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
            paidEventListener: (Double) -> Unit
        ) {
            try {
                RewardedAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(adUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedLoadCallback(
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
                if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                }
                GmsVersionReporter.reportVersion(NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AppInfo,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * AdFormat.I add-on of the rewarded load, with AdManagerInterstitialLoadCallback as its
         * callback.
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
            paidEventListener: (Double) -> Unit
        ) {
            try {
                AdManagerInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(addOnAdUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ AdManagerInterstitialLoadCallback(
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
                GmsVersionReporter.reportVersion(NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AppInfo,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * AdFormat.FSN add-on of the rewarded load: a native AdLoader whose fills go to
         * onNativeAdLoaded and are queued as AdFormat.R.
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
            paidEventListener: (Double) -> Unit,
            onImpressionListener: () -> Unit,
        ) {
            try {
                // Video muting follows isFullScreenMuted at build time, with AdChoices bottom
                // right, as in loadInterstitialNativeAd.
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
                        InterstitialAdListener2(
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
                GmsVersionReporter.reportVersion(NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AppInfo,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * AdFormat.RI add-on of the rewarded load, using RewardedInterstitialLoadCallback.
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
            paidEventListener: (Double) -> Unit
        ) {
            try {
                RewardedInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(addOnAdUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedInterstitialLoadCallback(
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
                GmsVersionReporter.reportVersion(NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AppInfo,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * Main rewarded-interstitial load. It uses RewardedInterstitialFixedCallback, a different
         * callback class from the add-on path above.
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
            paidEventListener: (Double) -> Unit
        ) {
            try {
                RewardedInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(adUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ RewardedInterstitialFixedCallback(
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
                GmsVersionReporter.reportVersion(NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AppInfo,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * AdFormat.I add-on of the rewarded-interstitial load. The object loaded is an
         * AdManagerInterstitialAd, which both rewarded show methods accept.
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
            paidEventListener: (Double) -> Unit
        ) {
            try {
                AdManagerInterstitialAd.load(
                    /* context = */ context,
                    /* adUnitId = */ ssp.updatedAdUnitId(addOnAdUnitId, useTestIds),
                    /* adRequest = */ ssp.getAdManagerAdRequest(floorPrice, extras),
                    /* loadCallback = */ AdManagerRewardedInterstitialLoadCallback(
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
                GmsVersionReporter.reportVersion(NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AppInfo,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This mirrors loadNativeAdWithAdLoader for the rewarded interstitial format. Fills are
         * queued as AdFormat.RI instead of AdFormat.R.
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
            paidEventListener: (Double) -> Unit,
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
                        InterstitialAdListener2(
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
                GmsVersionReporter.reportVersion(NameAppender2.appendName(ssp, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3",
                    AppInfo,
                    e.stackTraceToString()
                )
            }
        }

        /**
         * This matches onNativeAdLoaded except that it queues under AdFormat.RI. It is declared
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
              paidEventListener: (Double) -> Unit,
              nativeAd: NativeAd ->
                val mediationAdapterClassname = nativeAd.responseInfo?.mediationAdapterClassName
                if (mediationAdapterClassname == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                    if (failedCount.decrementAndGet() == 0 && !hasLoadedOrTimedOut.get()) {
                        listener.onAdFailedToLoad(ssp.internalErrorMsg)
                    }
                    return@onRewardedInterstitialNativeAdLoaded
                }
                nativeAd.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
                // The 0x0 CrackleAd carries only the floor price, and only its eCpm reaches the
                // listener below.
                val crackleAd = CrackleAd(floorPrice, 0, 0)
                AppInfo.queueAd(
                    context.applicationContext,
                    ssp.name,
                    AdFormat.RI,
                    ssp.convertToCrackleNativeAd(nativeAd, context),
                    if (priority > 0) priority else 55,
                    placement,
                    crackleAd,
                    "",
                    true
                )
                nativeAd.setOnPaidEventListener { adValue ->
                    val extractedAdValue = AdValueReader.getAdValueMicros(paidEventListener, "\$b", adValue, "adValue")
                    RatioCalculator.computeRatio(extractedAdValue.toDouble(), 1000000.0, paidEventListener)
                }
                if (hasLoadedOrTimedOut.compareAndSet(false, true)
                    && failedCount.get() > 0
                ) {
                    listener.onAdLoaded(crackleAd.eCpm)
                }
            }

        /**
         * Shows a cached object for the rewarded slot, which can be one of four types. RewardedAd
         * and RewardedInterstitialAd report rewards from the show callback.
         * AdManagerInterstitialAd reports them through FullScreenAdCallback, and a CrackleNativeAd
         * through AppInfo.showFullScreenAd with the reward listener. Each successful branch
         * returns, so the final failure call runs only for an unknown type or a caught exception.
         */
        private fun showRewardedAdBody(
            it: Any,
            activity: Activity,
            ssp: ZZS3,
            adListener: CrackleAdListener?,
            iAdListener: CrackleNewAdListener,
            adUnitIndex: Int,
            userRewardListener: CrackleUserRewardListener,
            finished: () -> Unit
        ) {
            try {
                // Each earned reward is forwarded as a CrackleReward carrying the item's amount
                // and type.
                if (it is RewardedAd) {
                    (it as RewardedAd).fullScreenContentCallback =
                        InterstitialFullScreenCallback(iAdListener, ssp, finished)
                    (it as RewardedAd).show(
                        activity
                    ) { rewardItem ->
                        userRewardListener.onUserRewarded(
                            CrackleReward(
                                rewardItem.amount, rewardItem.type
                            )
                        )
                    }
                    return
                } else if (it is AdManagerInterstitialAd) {
                    (it as AdManagerInterstitialAd).fullScreenContentCallback =
                        FullScreenAdCallback(iAdListener, userRewardListener, ssp, finished)
                    (it as AdManagerInterstitialAd).show(activity)
                    return
                } else if (it is CrackleNativeAd) {
                    val binder: CrackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                        R.layout.fsn_layout_template
                    ).setHeadlineTextViewId(R.id.headline_txt).setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt).setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setCallToActionButtonId(R.id.cta).build()
                    // The full-screen native view is built with the application context and the
                    // template that omits the options view.
                    val view: ViewGroup = ssp.showNativeAd(
                        activity.applicationContext, it as CrackleNativeAd, binder
                    )
                    // null is passed in the slot right after the view, adUnitIndex follows the two
                    // listeners, and the reward listener goes last.
                    AppInfo.showFullScreenAd(
                        activity,
                        ssp.name,
                        view,
                        null,
                        adListener,
                        iAdListener,
                        adUnitIndex,
                        it,
                        userRewardListener
                    )
                    return
                } else if (it is RewardedInterstitialAd) {
                    (it as RewardedInterstitialAd).fullScreenContentCallback =
                        InterstitialFullScreenCallback(iAdListener, ssp, finished)
                    (it as RewardedInterstitialAd).show(activity) { rewardItem ->
                        userRewardListener.onUserRewarded(
                            CrackleReward(
                                rewardItem.amount, rewardItem.type
                            )
                        )
                    }
                    return
                } else {
                    // An unknown object is reported with its string form, and the method then
                    // reaches the failure call.
                    AppInfo.reportSspException(
                        "adRewarded=${it}",
                        "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.sdkVersion}&av=1.2.6.3"
                    )
                }
            } catch (t: Throwable) {
                AppInfo.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.sdkVersion}&av=1.2.6.3"
                )
            }
            // Reached only when the ad could not be shown
            iAdListener.onAdFailedToShow(ssp.internalErrorMsg)
        }

        /**
         * The rewarded-interstitial counterpart of showRewardedAdBody, without the RewardedAd
         * branch. It accepts a RewardedInterstitialAd, the AdManagerInterstitialAd from the
         * AdFormat.I add-on, or a native wrapper.
         */
        private fun showRewardedInterstitialAdBody(
            it: Any,
            activity: Activity,
            ssp: ZZS3,
            adListener: CrackleAdListener?,
            i: CrackleNewAdListener,
            adUnitIndex: Int,
            userRewardListener: CrackleUserRewardListener,
            finished: () -> Unit
        ) {
            try {
                when (it) {
                    is RewardedInterstitialAd -> {
                        it.fullScreenContentCallback = InterstitialFullScreenCallback(i, ssp, finished)
                        it.show(activity) { rewardItem ->
                            userRewardListener.onUserRewarded(
                                CrackleReward(
                                    rewardItem.amount, rewardItem.type
                                )
                            )
                        }
                        return
                    }

                    is AdManagerInterstitialAd -> {
                        // FullScreenAdCallback receives the reward listener, because this
                        // interstitial's show call takes no reward callback.
                        it.fullScreenContentCallback =
                            FullScreenAdCallback(i, userRewardListener, ssp, finished)
                        it.show(activity)
                        return
                    }

                    is CrackleNativeAd -> {
                        val binder: CrackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                            R.layout.fsn_layout_template
                        ).setHeadlineTextViewId(R.id.headline_txt).setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon).setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta).build()
                        val view: ViewGroup = ssp.showNativeAd(
                            activity.applicationContext, it as CrackleNativeAd, binder
                        )
                        AppInfo.showFullScreenAd(
                            activity,
                            ssp.name,
                            view,
                            null,
                            adListener,
                            i,
                            adUnitIndex,
                            it,
                            userRewardListener
                        )
                        return
                    }

                    else -> {
                        AppInfo.reportSspException(
                            "adRewardedInterstitial=${it}",
                            "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.sdkVersion}&av=1.2.6.3"
                        )
                    }
                }
            } catch (t: Throwable) {
                AppInfo.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.sdkVersion}&av=1.2.6.3"
                )
            }
            // Reached only when the ad could not be shown
            i.onAdFailedToShow(ssp.internalErrorMsg)
        }
    }

}
