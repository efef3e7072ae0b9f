package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleUtils
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

// SSP adapter backed by Google Mobile Ads.
class ZZS3 : SSP {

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
        // One slot per add-on entry plus one for the primary ad unit. Each loader decrements it,
        // so with two add-on entries the count starts at 3 and the load counts as failed only once
        // all three have settled without a fill.
        val totalAdFormat = AtomicInteger(feignIdPriceFloorMap.size + 1)
        // A delay of zero or less schedules no timer, so the outcome rests entirely on the loaders
        // settling.
        if (delay > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                // compareAndSet claims the single terminal outcome. If a loader already set the
                // flag, this timer does nothing, and a loader that finishes after the timer fires
                // finds the flag already set. The listener therefore hears at most one result from
                // this path.
                if (allAdFormatFulfilled.compareAndSet(false, true)
                    && totalAdFormat.get() > 0
                ) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, delay)
        }
        // The primary unit always loads on the main thread, before any add-on entry is looked at.
        // So it counts toward the slots even when the map is empty, where the count is 1.
        SdkExecutors.runOnMainThread {
            getRealInterstitialAd(
                context, adUnitId, priceFloor, gbidRequestTimeout, totalAdFormat, allAdFormatFulfilled,
                crackleNewAdListener, ssid, sspNetwork, forBid, ssi
            )
        }
        try {
            for ((adFormat, adValue) in feignIdPriceFloorMap) {
                val adUnitId = adValue.first
                val adPriceFloor = adValue.second

                when {
                    adFormat is AdFormat.I && adUnitId.isNotEmpty() -> {
                        // Interstitial add-ons load on the main thread, like the primary unit, and
                        // share the same counter and flag.
                        SdkExecutors.runOnMainThread {
                            getRealInterstitialAd(
                                context, adUnitId, adPriceFloor, gbidRequestTimeout,
                                totalAdFormat, allAdFormatFulfilled, crackleNewAdListener,
                                ssid, sspNetwork, forBid, ssi
                            )
                        }
                    }
                    adFormat is AdFormat.FSN && adUnitId.isNotEmpty() -> {
                        // Native add-ons load on a background task instead, and also receive the
                        // callback, which the interstitial loaders are not given.
                        SdkExecutors.runBackgroundTask {
                            getRealNativeAd(
                                context, adUnitId, adPriceFloor, gbidRequestTimeout,
                                totalAdFormat, allAdFormatFulfilled, crackleNewAdListener,
                                ssid, sspNetwork, forBid, callback, ssi
                            )
                        }
                    }
                    // All other adFormats are not supported for RWI format
                    else -> {
                        // An unsupported or empty-id entry gives up its slot right away. If it is
                        // the last slot and nothing has filled, it reports the failure itself,
                        // because no loader will do so for it.
                        if (totalAdFormat.decrementAndGet() == 0
                            && !allAdFormatFulfilled.get()
                        ) {
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        // This is reported even when the failure above was not raised. The entry
                        // is skipped in every case.
                        CrackleUtils.reportSspException(
                            "Add on ad format called in RWI, adUnitId = $adUnitId " +
                                "adFormat = $adFormat", "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                        )
                    }
                }
            }
        } catch (th: Throwable) {
            CrackleUtils.reportSspException(
                th.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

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
        // A unified load has a single loader, so one slot is enough.
        val totalAdFormat = AtomicInteger(1)
        if (delay > 0) {
            // This has the same once-only timeout as the rewarded interstitial path. It fails only
            // if no loader has claimed the flag and the slot is still open.
            SdkExecutors.runBackgroundTaskWithDelay({
                if (allAdFormatFulfilled.compareAndSet(false, true)
                    && totalAdFormat.get() > 0
                ) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, delay)
        }

        SdkExecutors.runBackgroundTask {
            getRealUnifiedAd(
                context, adUnitId, adFormat, priceFloor,
                gbidRequestTimeout, adKnownType, totalAdFormat, allAdFormatFulfilled,
                crackleNewAdViewAdListener, ssid, sspNetwork, forBid, callback,
                loadTimeout, adTypeHint
            )
        }
    }

    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    override fun setAppVolume(context: Context, volume: Double) {
        // Failures are swallowed, so a volume call can never break the caller. The flag may
        // already be set even if the library call then throws.
        try {
            // Any volume other than exactly 1.0, including 0, marks full-screen ads as muted. The
            // flag is shared across all instances through the companion object.
            isFullScreenMuted.set(!(volume == 1.0))
            MobileAds.setAppVolume(volume.toFloat())
        } catch (_: Throwable) {
        }
    }

    companion object {
        private val isFullScreenMuted = AtomicBoolean(false)
    }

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
                val adNativeView =
                    NativeAdView(container.context)
                // With a main view, clickableViews must hold at least five views in this fixed
                // order: icon, headline, advertiser, body, call to action. Fewer views throw, the
                // exception is reported, and an empty FrameLayout is returned.
                if (mainView != null) {
                    adNativeView.addView(mainView)
                    adNativeView.iconView = clickableViews[0]
                    adNativeView.headlineView = clickableViews[1]
                    adNativeView.advertiserView = clickableViews[2]
                    adNativeView.bodyView = clickableViews[3]
                    adNativeView.callToActionView = clickableViews[4]
                    // A media view that is neither a MediaView nor an ImageView is left unbound.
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
                    // Without a main view, each clickable view is matched by its Int tag. Views
                    // with no tag are skipped, and tags outside the handled set are ignored. A
                    // non-Int tag throws a ClassCastException, which ends up as the empty fallback
                    // layout.
                    for (clickReportView in clickableViews) {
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
                        // only the tagged views are bound, setNativeAd is never called, and the
                        // bare ad view is returned.
                        val oldView = mediaView.parent
                        if (oldView is ViewGroup) {
                            val oldViewGroup = oldView
                            // The media view is detached first, because a view can have only one
                            // parent before it goes under the ad view.
                            oldViewGroup.removeView(mediaView)
                            // The ad view is added to the old parent directly only when it is a Relative or a Frame layout
                            val valid =
                                oldViewGroup is RelativeLayout || oldViewGroup is FrameLayout
                            var newParentView: View = mediaView
                            // Under other parents, a MediaView that holds video is swapped for a
                            // PlaceholderView. The ad's media content is then assigned to the
                            // MediaView, which is not itself attached here.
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
                            // setNativeAd runs only after the asset views are assigned, so they
                            // are registered with this ad.
                            adNativeView.setNativeAd(nativeAd)
                            val params = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // RelativeLayout and FrameLayout can stack the ad view over their
                            // other children with match-parent params.
                            if (valid) {
                                oldViewGroup.addView(adNativeView, params)
                            } else {
                                // For other parents, the ad view is measured and laid out by hand
                                // at the parent's current size. At 0×0, before the parent's first
                                // layout, it stays empty until the next layout pass.
                                adNativeView.measure(
                                    View.MeasureSpec.makeMeasureSpec(oldViewGroup.width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(oldViewGroup.height, View.MeasureSpec.EXACTLY)
                                )
                                adNativeView.layout(0, 0, oldViewGroup.width, oldViewGroup.height)
                                oldViewGroup.addView(adNativeView)
                            }
                        }
                    }
                }
                return adNativeView
            }
        } catch (th: Throwable) {
            CrackleUtils.reportSspException(
                th.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        // This fallback is returned for a non-NativeAd object or after any thrown error, so
        // callers always get a non-null ViewGroup.
        return FrameLayout(context)
    }

    override fun showAppOpenAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?, crackleNewAdListener: CrackleNewAdListener, callbackOnClose: () -> Unit, forBid: (Double) -> Unit, delay: Int) {
        // Showing is moved onto the UI thread regardless of the calling thread. forBid is not
        // passed on.
        activity.runOnUiThread {
            showAppOpenAdOnUiThread(ad, activity, this@ZZS3, crackleAdListener, crackleNewAdListener, delay, callbackOnClose)
        }
    }

    override fun showInterstitialAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?, crackleNewAdListener: CrackleNewAdListener, callbackOnClose: () -> Unit, forBid: (Double) -> Unit, skipOffSet: Int) {
        activity.runOnUiThread {
            showInterstitialAdOnUiThread(ad, activity, this@ZZS3, crackleAdListener, crackleNewAdListener, skipOffSet, callbackOnClose)
        }
    }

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

                // The layout is inflated with no parent, so it is later added to nativeAdView
                // without root layout params.
                val adNativeView = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                try {
                    // A binder id of -1 means the layout has no such slot. Each asset sits in its
                    // own try, so one missing or mistyped view does not stop the others.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headlineTextViewId = adNativeView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            headlineTextViewId.text = nativeAd.headline
                            nativeAdView.headlineView = headlineTextViewId
                        } else {
                            headlineTextViewId.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleUtils.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val callToActionButtonId =
                            adNativeView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        when {
                            // A non-TextView call-to-action is still registered for clicks, just
                            // without text. Without a call-to-action from the ad, the view is
                            // hidden but keeps its space.
                            callToActionButtonId !is TextView && nativeAd.callToAction != null -> {
                                nativeAdView.callToActionView = callToActionButtonId
                            }
                            callToActionButtonId is TextView && nativeAd.callToAction != null -> {
                                callToActionButtonId.text = nativeAd.callToAction
                                nativeAdView.callToActionView = callToActionButtonId
                            }
                            else -> {
                                callToActionButtonId.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (e: Throwable) {
                    CrackleUtils.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val adImageViewGroupId =
                            adNativeView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        if (nativeAd.mediaContent != null) {
                            mediaView.mediaContent = nativeAd.mediaContent
                            // The MediaView is added only when the group exists. A null group then
                            // fails on the visibility call only in the else branch.
                            adImageViewGroupId?.addView(mediaView)
                            nativeAdView.mediaView = mediaView
                        } else {
                            adImageViewGroupId.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleUtils.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyTextViewId =
                            adNativeView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            bodyTextViewId.text = nativeAd.body
                            nativeAdView.bodyView = bodyTextViewId
                        } else {
                            bodyTextViewId.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleUtils.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name
                            + "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val iconImageViewId =
                            adNativeView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            iconImageViewId.setImageDrawable(nativeAd.icon?.drawable)
                            nativeAdView.iconView = iconImageViewId
                        } else {
                            // A missing icon uses GONE, unlike the other assets, so it gives up
                            // its space.
                            iconImageViewId.visibility = View.GONE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleUtils.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1
                        && nativeAd.starRating != null) {
                        try {
                            val starRatingContentViewGroupId = adNativeView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            val noOfStars = nativeAd.starRating?.toFloat()
                            when {
                                // Ratings of 4.0 or below, or no rating, hide the star group. For
                                // example, 4.5 shows it and 4.0 does not.
                                noOfStars == null || noOfStars <= 4.0f -> {
                                    starRatingContentViewGroupId.visibility = View.GONE
                                }
                                else -> {
                                    starRatingContentViewGroupId.visibility = View.VISIBLE
                                    // The RatingBar is configured but never added to a view. The
                                    // group itself is what gets registered as the star rating
                                    // view.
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
                    CrackleUtils.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name + "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advertiserTextViewId =
                            adNativeView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)

                        // Store takes precedence over advertiser. Only one of the two is shown and
                        // registered, in the same TextView.
                        if (!nativeAd.store.isNullOrEmpty()) {
                            advertiserTextViewId.text = nativeAd.store
                            nativeAdView.storeView = advertiserTextViewId
                        } else if(!nativeAd.advertiser.isNullOrEmpty()) {
                            advertiserTextViewId.text = nativeAd.advertiser
                            nativeAdView.advertiserView = advertiserTextViewId
                        }else {
                            advertiserTextViewId.visibility = View.INVISIBLE
                        }
                    }

                } catch (e: Throwable) {
                    CrackleUtils.reportSspException(
                        e.stackTraceToString(), "ssp=s" + name +
                                "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }

                // Assign native ad object to the native view.
                nativeAdView.setNativeAd(nativeAd)
                // removeAllViews clears any children the ad view had. Afterwards the inflated
                // layout is its only child, and the asset registrations made before setNativeAd
                // still apply.
                nativeAdView.removeAllViews()
                // Add the ad native view holder to the native container
                nativeAdView.addView(adNativeView)
                return nativeAdView
            } else {
                // A non-NativeAd payload is reported and falls through to the empty FrameLayout.
                CrackleUtils.reportSspException(
                    "adNative=$ad", "ssp=s" +
                            name + "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }

        } catch (e: Throwable) {
            CrackleUtils.reportSspException(
                e.stackTraceToString(), "ssp=s" + name +
                        "&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
        return FrameLayout(context)
    }
}
