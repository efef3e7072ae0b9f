package tech.jalvalor.admanager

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
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class AdManagerSsp : SSP {
    companion object {
        private val isFullScreenMuted = AtomicBoolean(false)
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        bidResponse: Any,
        adFormats: Map<AdFormat, Pair<String, Double>>,
        adCacheTimeout: Long,
        intentCallbackTime: Long,
        requestConfiguration: Bundle,
        bannerLoadTimeout: Int,
        adInterstitialTimer: Long,
        crackleNativeAdMetadataRequestOptions: String,
        isNativeExpiryEnabled: Boolean,
        isEnableNoFillAdFilter: Boolean
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot per extra format plus one for the main rewarded-interstitial request; e.g. two
        // extra formats give 3, and failure is reported only when all 3 have failed.
        val adFailedCounter = AtomicInteger(adFormats.size + 1)
        if (adInterstitialTimer > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                // The timer and a successful load race on this flag; whichever flips it first
                // wins, so the listener hears at most one outcome from this path.
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true)) {
                    // A counter already at zero means every request failed and that failure was
                    // reported by the loader, so the timer stays silent to avoid a second
                    // callback.
                    if (adFailedCounter.get() > 0) {
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            }, adInterstitialTimer)
        }
        SdkExecutors.runOnMainThread {
            loadRwiOnMainThread(context, this,
                adUnitId, isEnableNoFillAdFilter, bidFloor, requestConfiguration, adFailedCounter,
                hasAdLoadedOrTimedOut, crackleNewAdListener, bannerLoadTimeout, crackleNativeAdMetadataRequestOptions, onRevenue)
        }
        try {
            for (eachAd in adFormats) {
                val adFormatPair = eachAd.value
                val actualAdUnitId = adFormatPair.first
                val adFormatBidFloor = adFormatPair.second
                when {
                    eachAd.key is AdFormat.I && actualAdUnitId.isNotEmpty() ->
                        SdkExecutors.runOnMainThread {
                            loadRwiInterstitialOnMainThread(context, this,
                                actualAdUnitId, isEnableNoFillAdFilter, adFormatBidFloor, requestConfiguration,
                                adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener, bannerLoadTimeout,
                                crackleNativeAdMetadataRequestOptions, onRevenue)
                        }
                    eachAd.key is AdFormat.FSN && actualAdUnitId.isNotEmpty() ->
                        SdkExecutors.runBackgroundTask {
                            loadRwiFullScreenNativeInBackground(context, this, actualAdUnitId,
                                isEnableNoFillAdFilter, adFormatBidFloor, requestConfiguration, adFailedCounter, hasAdLoadedOrTimedOut, crackleNewAdListener,
                                bannerLoadTimeout, crackleNativeAdMetadataRequestOptions, onRevenue, onComplete)
                        }
                    else -> {
                        // Unsupported or empty-id formats still consume their slot; without this
                        // decrement the counter could never reach zero and failure would only
                        // surface through the timer, or not at all when the timer is off.
                        if (adFailedCounter.decrementAndGet() == 0) {
                            // If a load already succeeded or the timer fired, the listener has had
                            // its outcome, so no failure is sent.
                            if (!hasAdLoadedOrTimedOut.get())
                                crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        AdMediationManager.reportSspException("Add on ad format called in RWI, adUnitId = $actualAdUnitId adFormat = ${eachAd.key}", "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }
                }
            }
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
        }
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit,
        onRevenue: (Double) -> Unit,
        bidFloor: Double,
        bidResponse: Any,
        adFormats: Map<AdFormat, Pair<String, Double>>,
        adCacheTimeout: Long,
        intentCallbackTime: Long,
        requestConfiguration: Bundle,
        bannerLoadTimeout: Int,
        adInterstitialTimer: Long,
        isFixedSize: Boolean,
        crackleNativeAdMetadataRequestOptions: String,
        appName: String,
        appVersion: String,
        isNativeExpiryEnabled: Boolean,
        isEnableNoFillAdFilter: Boolean
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // A single slot, since only one combined request is started here, unlike the
        // rewarded-interstitial path that adds one per extra format.
        val adFailedCounter = AtomicInteger(1)
        if (adInterstitialTimer > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true)) {
                    if (adFailedCounter.get() > 0) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            }, adInterstitialTimer)
        }
        // Loading runs off the main thread here, while the rewarded-interstitial main request is
        // posted to the main thread.
        SdkExecutors.runBackgroundTask {
            loadUnifiedInBackground(adFormat, this, bidFloor, requestConfiguration,
                appVersion, context, adUnitId, isEnableNoFillAdFilter, adFailedCounter, hasAdLoadedOrTimedOut,
                crackleNewAdViewAdListener, bannerLoadTimeout, crackleNativeAdMetadataRequestOptions, onRevenue, intentCallbackTime, onComplete)
        }
    }

    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    override fun setAppVolume(context: Context, volume: Double) {
        try {
            // Any volume other than exactly 1.0, including 0.0 or 0.5, marks full-screen ads as
            // muted.
            isFullScreenMuted.set(volume != 1.0)
            MobileAds.setAppVolume(volume.toFloat())
        } catch (_: Throwable) {
        }
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit,
        onRevenue: (Double) -> Unit,
        requestId: Int
    ) {
        // Showing must happen on the UI thread of the given activity, whatever thread the call
        // arrives on.
        activity.runOnUiThread {
            showAppOpenAdOnUiThread(ad, activity, this, crackleAdListener, crackleNewAdListener, requestId, onComplete)
        }
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit,
        onRevenue: (Double) -> Unit,
        requestId: Int
    ) {
        activity.runOnUiThread {
            showInterstitialAdOnUiThread(ad, activity, this, crackleAdListener, crackleNewAdListener, requestId, onComplete)
        }
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                var myMediaView = mediaView
                val adContainerContext = container.context
                return NativeAdView(adContainerContext).apply {
                    var isNativeAdMediaViewVisibleToUser = true
                    // With a main view the five clickable views are read by position: icon,
                    // headline, advertiser, body, call to action; fewer than five throws and falls
                    // through to the reported exception and the empty fallback.
                    if (mainView != null) {
                        this.addView(mainView)
                        this.setIconView(clickableViews[0])
                        this.setHeadlineView(clickableViews[1])
                        this.setAdvertiserView(clickableViews[2])
                        this.setBodyView(clickableViews[3])
                        this.setCallToActionView(clickableViews[4])

                        // Only a MediaView or ImageView is registered as media; any other view
                        // type is ignored.
                        when (myMediaView) {
                            is MediaView -> this.mediaView = myMediaView
                            is ImageView -> this.imageView = myMediaView
                        }
                        this.setNativeAd(nativeAd)
                    } else {
                        // Without a main view, roles come from each view's Int tag; other tag
                        // values are skipped, and a non-Int tag throws the cast exception.
                        clickableViews.forEach {
                            when (it.tag as Int?) {
                                1 -> this.setHeadlineView(it)
                                3 -> this.setIconView(it)
                                4 -> this.setBodyView(it) //description
                                5 -> this.setCallToActionView(it)
                                8 -> {
                                    this.setAdvertiserView(it) //advertiser
                                }
                            }
                        }
                        var parentViewGroup: ViewGroup? = null
                        // The media view is detached from its parent so it can be moved into the
                        // ad view, and the ad view is then put into that same parent.
                        if (myMediaView != null && myMediaView.parent != null && myMediaView.parent is ViewGroup) {
                            parentViewGroup = myMediaView.parent as ViewGroup
                            parentViewGroup.removeView(myMediaView)

                            // Other parents get the ad view measured and laid out by hand; a video there is replaced by a hidden media view
                            val isParentViewGroupRelativeLayoutOrFrameLayout = parentViewGroup is RelativeLayout || parentViewGroup is FrameLayout
                            isNativeAdMediaViewVisibleToUser = isParentViewGroupRelativeLayoutOrFrameLayout
                            if (!isParentViewGroupRelativeLayoutOrFrameLayout && myMediaView is MediaView) {
                                // A missing media content counts as no video.
                                var hasVideoContent = myMediaView.mediaContent?.hasVideoContent() ?: false
                                if (hasVideoContent) {
                                    val hiddenMediaView = HiddenMediaView(container.context)
                                    // The original media view keeps the ad's content even though a
                                    // hidden one takes its place inside the ad view.
                                    myMediaView.mediaContent = nativeAd.mediaContent
                                    myMediaView = hiddenMediaView
                                }
                            }

                            this.addView(myMediaView, ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            ))
                            when (myMediaView) {
                                is MediaView -> this.mediaView = myMediaView
                                is ImageView -> this.imageView = myMediaView
                            }
                            this.setNativeAd(nativeAd)
                        } else {
                            this.setNativeAd(nativeAd)
                        }
                        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
                        // When the media view had no parent the ad view is returned without being
                        // attached anywhere.
                        if (parentViewGroup != null) {
                            if (isNativeAdMediaViewVisibleToUser) {
                                parentViewGroup.addView(this, layoutParams)
                            } else {
                                // The ad view gets the parent's exact current size, so a parent
                                // not yet laid out yields a 0 by 0 ad view.
                                this.measure(View.MeasureSpec.makeMeasureSpec(parentViewGroup.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parentViewGroup.height, View.MeasureSpec.EXACTLY))
                                this.layout(0, 0, parentViewGroup.width, parentViewGroup.height)
                                parentViewGroup.addView(this)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
        }
        // Reached on a non-NativeAd object or any thrown error, so callers always get a view, just
        // an empty one.
        return FrameLayout(context)
    }

    override fun showNativeAd(context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                return NativeAdView(context).apply {

                    val nativeAdView = this
                    val mediaView = MediaView(context)

                    // Inflate the layout supplied by the view binder
                    val inflater = LayoutInflater.from(context)
                    // Inflated with no parent, so the layout's root layout params are not applied
                    // until it is added below.
                    val adView = inflater.inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                    try {
                        // An id of -1 means the binder does not use that asset and it is skipped;
                        // each asset sits in its own try so one bad id does not stop the rest.
                        if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                            val primaryView = adView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                            if (nativeAd.headline != null) {
                                primaryView.text = nativeAd.headline
                                nativeAdView.headlineView = primaryView
                            } else {
                                primaryView.visibility = View.INVISIBLE
                            }
                        }
                    } catch (e: Throwable) {
                        AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }

                    try {
                        if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                            val adActionView = adView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                            // A non-text call-to-action view is still registered for clicks, it
                            // just gets no label.
                            if (adActionView is TextView && nativeAd.callToAction != null) {
                                adActionView.text = nativeAd.callToAction
                                nativeAdView.callToActionView = adActionView
                            } else if (adActionView !is TextView && nativeAd.callToAction != null) {
                                nativeAdView.callToActionView = adActionView
                            } else {
                                // With no call-to-action text the view is hidden but keeps its
                                // space.
                                adActionView.visibility = View.INVISIBLE
                            }
                        }
                    } catch (e: Throwable) {
                        AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }
                    try {
                        if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                            val mediaViewGroup =
                                adView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                            if (nativeAd.mediaContent != null) {
                                mediaView.mediaContent = nativeAd.mediaContent
                                // The media group may be absent from the layout; then the media
                                // view is still registered but not shown.
                                mediaViewGroup?.addView(mediaView)
                                nativeAdView.mediaView = mediaView
                            } else {
                                mediaViewGroup.visibility = View.INVISIBLE
                            }
                        }
                    } catch (e: Throwable) {
                        AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }
                    try {
                        if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                            val bodyView = adView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                            if (nativeAd.body != null) {
                                bodyView.text = nativeAd.body
                                nativeAdView.bodyView = bodyView
                            } else {
                                bodyView.visibility = View.INVISIBLE
                            }
                        }
                    } catch (e: Throwable) {
                        AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }
                    try {
                        if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                            val iconView = adView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                            if (nativeAd.icon != null) {
                                iconView.setImageDrawable(nativeAd.icon?.drawable)
                                nativeAdView.iconView = iconView
                            } else {
                                // A missing icon collapses its view, unlike the other assets,
                                // which stay INVISIBLE and keep their space.
                                iconView.visibility = View.GONE
                            }
                        }
                    } catch (e: Throwable) {
                        AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }
                    try {
                        if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && nativeAd.starRating != null) {
                            try {
                                val rvElements = adView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                                val stars = nativeAd.starRating
                                // Only ratings above 4 are shown; e.g. 4.0 hides the group while
                                // 4.5 shows it.
                                if (stars != null && stars.toDouble().toFloat() > 4f) {
                                    rvElements.visibility = View.VISIBLE
                                    // This RatingBar is configured but never added to a view; the
                                    // whole group view is what is registered as the rating view.
                                    val rv = RatingBar(context)
                                    rv.numStars = 5
                                    rv.rating = stars.toDouble().toFloat()
                                    nativeAdView.starRatingView = rvElements
                                } else {
                                    rvElements.visibility = View.GONE
                                }
                            } catch (_: Throwable) {}
                        }
                    } catch (e: Throwable) {
                        AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }

                    try {
                        if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                            val advertiserView = adView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)

                            // A store name takes precedence over the advertiser, and the same text
                            // view is registered as the store view in that case.
                            if (nativeAd.store.isNullOrEmpty()) {
                                if (nativeAd.advertiser.isNullOrEmpty()) {
                                    advertiserView.visibility = View.INVISIBLE
                                } else {
                                    advertiserView.text = nativeAd.advertiser
                                    nativeAdView.advertiserView = advertiserView
                                }
                            } else {
                                advertiserView.text = nativeAd.store
                                nativeAdView.storeView = advertiserView
                            }
                        }
                    } catch (e: Throwable) {
                        AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
                    }

                    // The ad is bound before its children are swapped in; the asset views
                    // registered above are inside adView, which is added next.
                    nativeAdView.setNativeAd(nativeAd)
                    nativeAdView.removeAllViews()
                    nativeAdView.addView(adView)
                }
            } else AdMediationManager.reportSspException("adNative=$ad", "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3")
        }
        return FrameLayout(context)
    }
}
