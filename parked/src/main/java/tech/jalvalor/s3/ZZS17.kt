/*
 * Builds Google Mobile Ads requests and loads app-open, app-open native and banner/native ads for
 * one supply source, then hands successful ads to AdMediationManager. Several load attempts share
 * one AtomicInteger of outstanding attempts and one AtomicBoolean that is set once something has
 * loaded or timed out. Each failed attempt decrements the counter, and the last one, if nothing
 * loaded, sends onAdFailedToLoad. The first success wins the compareAndSet and sends onAdLoaded.
 * getAdManagerAdRequest turns the floor price and placement Bundle into targeting, content URL,
 * publisher-provided ID and network extras for every load path.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS17 : SSP {

    companion object {
        /**
         * Shared singleton of this source, used as the adManager argument by the companion's load
         * helpers.
         */
        val instance = ZZS17()
        private const val GMA_ADAPTER = "tech.jalvalor.customadapter.CrackleMediationAdapter"
        /**
         * Decides whether app-open native video starts muted. It starts false, so such video plays
         * with sound unless something changes it; banner-path native ads are always built muted.
         */
        private val isFullScreenMuted = AtomicBoolean(false)

        /**
         * Starts one app-open load. Any exception thrown while setting up the load counts as one
         * failed attempt of the shared group, so a setup error can still end the whole group with
         * a failure callback.
         */
        private fun loadAppOpenAdTask(
            context: Context,
            adManager: ZZS17,
            adUnitId: String,
            canFallback: Boolean,
            adFloorPrice: Double,
            placementId: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            expireIn: Int,
            originalTagId: String,
            eventCallback: (MutableMap<String, Any?>) -> Unit
        ) {
            try {
                AppOpenAd.load(
                    context, adManager.updatedAdUnitId(adUnitId, canFallback),
                    adManager.getAdManagerAdRequest(adFloorPrice, placementId),
                    AppOpenAdCallback(
                        adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, adManager, context,
                        adFloorPrice, expireIn, originalTagId, eventCallback
                    )
                )
            } catch (t: Throwable) {
                // Only the attempt that brings the counter to zero reports failure, and only if no
                // other attempt has already loaded or timed out. This keeps the listener from
                // hearing failure twice, or hearing it after a success.
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdListener.onAdFailedToLoad(adManager.internalErrorMsg)
                }
                ErrorReport.send(
                    ErrorReportPrefix.append(adManager, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
                )
            }
        }

        /**
         * Loads an app-open native ad through AdLoader. Successes go to onAppOpenNativeAdLoaded;
         * failures reach the group through AppOpenAdListener, which gets the same counter, flag
         * and shouldFlush.
         */
        private fun loadAppOpenNativeAdTask(
            context: Context,
            adManager: ZZS17,
            adUnitForAddOn: String,
            canFallback: Boolean,
            adFloorPrice: Double,
            placementId: Bundle,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            expireIn: Int,
            originalTagId: String,
            eventCallback: (MutableMap<String, Any?>) -> Unit,
            shouldFlush: () -> Unit
        ) {
            try {
                AdLoader.Builder(context, adManager.updatedAdUnitId(adUnitForAddOn, canFallback))
                    .forNativeAd { nativeAd ->
                        onAppOpenNativeAdLoaded(
                            adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, adManager,
                            adFloorPrice, context, expireIn, originalTagId, eventCallback, nativeAd
                        )
                    }
                    .withAdListener(
                        AppOpenAdListener(
                            adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, context, shouldFlush
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build())
                            .setAdChoicesPlacement(2).build()
                    ).build()
                    .loadAd(adManager.getAdManagerAdRequest(adFloorPrice, placementId))
            } catch (t: Throwable) {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdListener.onAdFailedToLoad(adManager.internalErrorMsg)
                }
                ErrorReport.send(
                    ErrorReportPrefix.append(adManager, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
                )
            }
        }

        /**
         * Handles one loaded app-open native ad. An ad served through GMA_ADAPTER is treated as a
         * failed attempt and is not queued. Any other ad is logged, wrapped, queued for
         * AdFormat.AO and then announced.
         */
        private fun onAppOpenNativeAdLoaded(
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdListener: CrackleNewAdListener,
            adManager: ZZS17,
            adFloorPrice: Double,
            context: Context,
            expireIn: Int,
            originalTagId: String,
            eventCallback: (MutableMap<String, Any?>) -> Unit,
            nativeAd: NativeAd
        ) {
            // Ads served back through Crackle's own mediation adapter count as a failure
            if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                // The same decrement-and-check rule as a setup failure, so this ad's attempt
                // counts as spent.
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdListener.onAdFailedToLoad(adManager.internalErrorMsg)
                }
                return
            }
            nativeAd.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(
                    responseInfo, "toString(...)", AdMediationManager, context
                )
            }
            // The eCpm later passed to onAdLoaded comes from this CrackleAd, built from the floor
            // price with both other fields zero.
            val ad = CrackleAd(adFloorPrice, 0, 0)
            // The ad is queued before the listener is told, so a caller reacting to onAdLoaded can
            // find it in the queue. An expireIn of zero or less falls back to 55.
            AdMediationManager.queueAd(
                context.applicationContext,
                adManager.name,
                AdFormat.AO,
                adManager.convertToCrackleNativeAd(nativeAd, context),
                if (expireIn > 0) expireIn else 55,
                originalTagId,
                ad,
                "",
                true
            )
            // Paid events go through PaidValueReporter with the caller's eventCallback. They can
            // arrive long after the load, for as long as the ad lives.
            nativeAd.setOnPaidEventListener { adValue ->
                PaidValueReporter.report(
                    PaidValue.of(eventCallback, "\$b", adValue, "adValue"), 1000000, eventCallback
                )
            }
            // compareAndSet lets only the first success in the group announce. The counter check
            // skips the announcement once every attempt has already been counted as failed, for
            // example when the other attempts have all failed first.
            if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                crackleNewAdListener.onAdLoaded(ad.eCpm)
            }
        }

        /**
         * Loads a banner that may be filled either by an AdManagerAdView in any of the listed
         * sizes or by a native ad. Both outcomes and the shared BannerAdViewListener work on the
         * same counter, flag, tag and timestamp.
         */
        private fun loadBannerAdTask(
            adFormat: List<AdFormat>,
            adManager: ZZS17,
            adFloorPrice: Double,
            placementId: Bundle,
            initialTagId: String,
            context: Context,
            adUnitId: String,
            canFallback: Boolean,
            adFailedCounter: AtomicInteger,
            hasAdLoadedOrTimedOut: AtomicBoolean,
            crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
            bidExpiryTimeMillis: Long,
            expireIn: Int,
            originalTagId: String,
            eventCallback: (MutableMap<String, Any?>) -> Unit,
            shouldFlush: () -> Unit
        ) {
            try {
                // Only the first format chooses the request. An empty list throws here and is
                // handled as a setup failure by the catch below.
                val actualAdFormat = adFormat[0]
                // For B, LB and AB the format's p becomes the sspid argument, which
                // getAdManagerAdRequest sends as the collapsible extra. Every other format gets a
                // request without it.
                val adManagerAdRequest = when (actualAdFormat) {
                    is AdFormat.B -> adManager.getAdManagerAdRequest(
                        adFloorPrice, placementId, actualAdFormat.p
                    )

                    is AdFormat.LB -> adManager.getAdManagerAdRequest(
                        adFloorPrice, placementId, actualAdFormat.p
                    )

                    is AdFormat.AB -> adManager.getAdManagerAdRequest(
                        adFloorPrice, placementId, actualAdFormat.p
                    )

                    else -> adManager.getAdManagerAdRequest(adFloorPrice, placementId)
                }
                // The tag and timestamp are wrapped in Ref holders so that the native callback,
                // the ad-view callback and the listener all read and write one shared value
                // instead of separate captured copies.
                val tagId = Ref.ObjectRef<String>()
                tagId.element = initialTagId
                val timestampRef = Ref.LongRef()

                val builder = AdLoader.Builder(
                    context, adManager.updatedAdUnitId(
                        adUnitId,
                        canFallback
                    )
                ).forNativeAd { nativeAd ->
                    onBannerNativeAdLoaded(
                        adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdViewAdListener, adManager, tagId,
                        context, adFloorPrice, adFormat, bidExpiryTimeMillis, expireIn, originalTagId,
                        timestampRef, eventCallback, nativeAd
                    )
                }

                val adManagerAdViewLoadListener = AdManagerAdView.OnAdManagerAdViewLoadedListener { adView ->
                    onBannerAdManagerAdViewLoaded(
                        adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdViewAdListener, adManager, tagId,
                        adFloorPrice, bidExpiryTimeMillis, context, adFormat, expireIn, originalTagId,
                        timestampRef, eventCallback, adView
                    )
                }

                // Sizes from every listed format are flattened into one array. The ad view may
                // therefore come back in any of them, not only in the first format's size.
                val sizes = adFormat.flatMap { format -> with(adManager) { format.toAdManagerAdSize(context) } }
                    .toTypedArray()

                // Banner-path native video always starts muted, whatever isFullScreenMuted holds.
                val adLoader = builder.forAdManagerAdView(adManagerAdViewLoadListener, *sizes).withAdListener(
                    BannerAdViewListener(
                        adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdViewAdListener, context, tagId,
                        shouldFlush, bidExpiryTimeMillis, timestampRef
                    )
                ).withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(VideoOptions.Builder().setStartMuted(true).build()).build()).build()

                adLoader.loadAd(adManagerAdRequest)
            } catch (t: Throwable) {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(adManager.internalErrorMsg)
                }
                ErrorReport.send(
                    ErrorReportPrefix.append(adManager, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                    "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
                )
            }
        }
    }

    /**
     * Each read builds a new AdsError with code -1.
     */
    internal val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    /**
     * Maps a loaded NativeAd onto CrackleNativeAd. Only the first image is used. A missing image
     * or icon leaves its drawable and URI null, and hasVideo is null when the ad has no media
     * content.
     */
    private fun convertToCrackleNativeAd(
        it: NativeAd, context: Context
    ): CrackleNativeAd {
        // A fresh MediaView bound to this ad's media content is handed out with the wrapper for
        // rendering.
        val mediaView = MediaView(context)
        mediaView.mediaContent = it.mediaContent

        return CrackleNativeAd(
            nativeAd = it,
            ssp = name,
            advertiser = it.advertiser,
            mainImage = it.images.getOrNull(0)?.drawable,
            mainImageUrl = it.images.getOrNull(0)?.uri,
            title = it.headline,
            callToAction = it.callToAction,
            desc = it.body,
            icon = it.icon?.drawable,
            iconUrl = it.icon?.uri,
            rating = it.starRating,
            mediaView = mediaView,
            hasVideo = it.mediaContent?.hasVideoContent(),
            store = it.store
        )
    }

    /**
     * Walks a view tree and destroys every AdManagerAdView and NativeAdView it finds. Once one is
     * destroyed, its own children are not visited.
     */
    private fun destroyAds(view: View?, depth: Int = 0) {
        // The root is depth 0, so views down to depth 5 are checked and anything deeper is
        // ignored.
        if (depth > 5) return
        if (view != null) {
            when (view) {
                is AdManagerAdView -> view.destroy()
                is NativeAdView -> view.destroy()
                is ViewGroup -> {
                    // Plain ViewGroups are searched child by child; other views are left alone.
                    for (i in 0 until view.childCount) {
                        destroyAds(view.getChildAt(i), depth + 1)
                    }
                }
            }
        }
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        val density: Float = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel, for example 16 dp at density
        // 2.75 gives 44.5 and then 44.
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Builds the ad request. Each part sits in its own try block, so an exception in one part is
     * reported and the rest still run; a request is always returned, possibly with only some
     * fields set.
     */
    private fun getAdManagerAdRequest(
        fp: Double, placementId: Bundle, sspid: String = ""
    ): AdManagerAdRequest {
        val adManagerAdRequest = AdManagerAdRequest.Builder()
        try {
            // Floor price is sent in cents
            val newFp = Math.ceil((fp * 100) - 0.000000001).toInt()
            // Subtracting 1e-9 before ceil stops floating-point noise from adding a cent. For
            // example, 0.07 * 100 is 7.000000000000001 and gives 7, not 8, while 1.234 gives 124.
            // A floor of 0 gives 0 and no fp key is sent.
            if (newFp != 0) {
                adManagerAdRequest.addCustomTargeting("fp", newFp.toString())
            }
            // content_url is skipped here because it is sent as the content URL below. Every other
            // key, including request_agent and i, also becomes custom targeting. A value that is
            // not a String makes getString return null and is dropped.
            placementId.keySet().forEach { key ->
                if (key != "content_url") {
                    placementId.getString(key)?.let { value ->
                        adManagerAdRequest.addCustomTargeting(key, value)
                    }
                }
            }
        } catch (t: Throwable) {
            ErrorReport.send(
                ErrorReportPrefix.append(this, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
            )
        }
        // The content URL is set only when present and non-empty.
        try {
            val url = placementId.getString("content_url")
            if ((url?.isNotEmpty()) == true) adManagerAdRequest.setContentUrl(
                url
            )
        } catch (t: Throwable) {
            ErrorReport.send(
                ErrorReportPrefix.append(this, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
            )
        }
        try {
            val requestAgent = placementId.getString("request_agent")
            if ((requestAgent?.isNotEmpty()) == true) adManagerAdRequest.setRequestAgent(
                requestAgent
            )
        } catch (t: Throwable) {
            ErrorReport.send(
                ErrorReportPrefix.append(this, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
            )
        }
        try {
            val id = placementId.getString("i")
            if ((id?.isNotEmpty()) == true) adManagerAdRequest.setPublisherProvidedId(
                id
            )
        } catch (t: Throwable) {
            ErrorReport.send(
                ErrorReportPrefix.append(this, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
            )
        }
        try {
            val extras = Bundle()
            val gdpr = CrackleSettings.getGdprConsent()
            // npa is added only when GDPR consent is known to be false; a null (unknown) consent
            // adds nothing.
            if (gdpr != null && !gdpr) {
                extras.putString("npa", "1")
            }
            val doNotTrack = CrackleSettings.getDoNotTrackStatus()
            // rdp is set only when the do-not-track status is known to be true.
            if (doNotTrack != null && doNotTrack) {
                extras.putInt("rdp", 1)
            }
            // Only banner formats that carry p reach this with a non-empty sspid.
            if (sspid.isNotEmpty()) {
                extras.putString("collapsible", sspid)
            }
            // The extras bundle is attached even when it holds no keys.
            adManagerAdRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        } catch (t: Throwable) {
            ErrorReport.send(
                ErrorReportPrefix.append(this, StringBuilder("ssp=s"), "&core=1.2.6&sv="),
                "&av=1.2.6.3", AdMediationManager, t.stackTraceToString()
            )
        }

        return adManagerAdRequest.build()
    }

}
