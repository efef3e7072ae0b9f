package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS3: SSP {

    private fun convertToCrackleNativeAd(nativeAd: NativeAd, context: Context): CrackleNativeAd {
        val mediaView = MediaView(context).apply {
            mediaContent = nativeAd.mediaContent
        }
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

    override fun loadAppOpenAd(
        context: Context,
        adUnitName: String,
        adUnitId: String,
        adUnitForAddOn: String,
        adUnitPrice: Double,
        adUnitTimeout: Long,
        slotId: Int,
        useOriginalAdUnitId: Boolean,
        extras: Bundle,
        crackleNewAdListener: CrackleNewAdListener,
        onPaidEvent: (Double) -> Unit,
        onAdEvent: () -> Unit,
    ) {
        // Two loads race for this slot: the app-open ad and the native add-on. The counter starts
        // at 2 and each failure takes one, so failure is reported only when both have failed and
        // neither has loaded.
        val adFailedCounter = AtomicInteger(2)
        // The first successful load flips this flag with compareAndSet, so onAdLoaded fires at
        // most once even if both loads succeed.
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        context.mainLooper.runSafely {
            try {
                AppOpenAd.load(
                    context,
                    updatedAdUnitId(adUnitId, useOriginalAdUnitId),
                    getAdManagerAdRequest(adUnitPrice, extras),
                    object: AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            val crackleAd = CrackleAd(adUnitPrice, 0, 0)
                            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                                onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
                            }
                            try {
                                // If queueing throws, the error is reported and onAdLoaded is
                                // still sent below.
                                AdMediationManager.queueAd(
                                    context.applicationContext,
                                    name,
                                    AdFormat.AO,
                                    ad,
                                    if (slotId > 0) {
                                        slotId
                                    } else {
                                        55
                                    },
                                    adUnitName,
                                    crackleAd,
                                    "",
                                    initializing = true
                                )
                            } catch (e: Exception) {
                                AdMediationManager.reportVersion(
                                    "ssp=s${name}&core=1.2.6&sv=${
                                        originalGmaVersion
                                    }&av=1.2.6.3", e.stackTraceToString())
                            }
                            // Success is reported only if this call wins the flag and at least one
                            // failure slot is still unused. The failure path reads the same flag,
                            // so a late failure after a success is swallowed.
                            if (hasAdLoadedOrTimedOut.compareAndSet(
                                    false,
                                    true
                                ) && adFailedCounter.get() > 0
                            ) {
                                crackleNewAdListener.onAdLoaded(
                                    crackleAd.eCpm
                                )

                            }
                        }
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            // Reaching zero means this was the last of the two loads to fail. The
                            // flag check keeps failure from being reported after a success was
                            // already sent.
                            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                                crackleNewAdListener.onAdFailedToLoad(
                                    error = internalErrorMsg
                                )
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                // A load that throws before any callback counts as one failure. Without this
                // decrement the counter would never reach zero, and the listener would get neither
                // loaded nor failed.
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdListener.onAdFailedToLoad(
                        error = internalErrorMsg
                    )
                }
                AdMediationManager.reportVersion(
                    "ssp=s${name}&core=1.2.6&sv=${
                        originalGmaVersion
                    }&av=1.2.6.3", e.stackTraceToString())
            }
        }

        context.mainLooper.runSafely {
            try {
                // The add-on load uses adUnitForAddOn, not adUnitId, and shares the counter and
                // flag with the app-open load above.
                AdLoader.Builder(context, updatedAdUnitId(adUnitForAddOn, useOriginalAdUnitId))
                    .forNativeAd { nativeAd ->
                        // Ads returned through the Crackle mediation adapter are not used here
                        if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            // An ad served back through the Crackle mediation adapter counts as a
                            // failure of this load, so the shared counter still reaches zero when
                            // both sides produce nothing usable.
                            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                                crackleNewAdListener.onAdFailedToLoad(
                                    error = internalErrorMsg
                                )
                            }
                            return@forNativeAd
                        }
                        nativeAd.responseInfo?.let { responseInfo ->
                            AdMediationManager.logResponseInfo(context, responseInfo.toString())
                        }
                        // The listener gets the configured unit price as eCpm, not a paid-event
                        // value, because paid events arrive later.
                        val crackleAd = CrackleAd(adUnitPrice, 0, 0)
                        AdMediationManager.queueAd(
                            context.applicationContext,
                            name,
                            AdFormat.AO,
                            convertToCrackleNativeAd(nativeAd, context),
                            if (slotId > 0) {
                                slotId
                            } else {
                                55
                            },
                            adUnitName,
                            crackleAd,
                            "",
                            initializing = true
                        )
                        nativeAd.onPaidEventListener = OnPaidEventListener { adValue ->
                            onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
                        }
                        // Same single-winner rule as the app-open path. Only the first of the two
                        // loads to succeed notifies the listener.
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                            crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                        }
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)
                            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                                crackleNewAdListener.onAdFailedToLoad(
                                    error = internalErrorMsg
                                )
                            }
                        }
                        override fun onAdClicked() {
                            super.onAdClicked()
                            crackleNewAdListener.onAdClicked()
                        }

                        override fun onAdClosed() {
                            super.onAdClosed()
                            crackleNewAdListener.onAdClosed()
                        }
                    }).withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder()
                                    .setStartMuted(isFullScreenMuted.get())
                                    .build()
                            )
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                            .build()
                    ).build()
                    .loadAd(getAdManagerAdRequest(adUnitPrice, extras))
            } catch (e: Throwable) {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdListener.onAdFailedToLoad(
                        error = internalErrorMsg
                    )
                }
                AdMediationManager.reportVersion(
                    "ssp=s${name}&core=1.2.6&sv=${
                        originalGmaVersion
                    }&av=1.2.6.3", e.stackTraceToString())
            }
        }
    }

    override fun loadFullScreenAd(
        context: Context,
        adUnitName: String,
        adUnitId: String,
        adUnitPrice: Double,
        adUnitTimeout: Long,
        currencyValue: String,
        crackleNewAdListener: CrackleNewAdListener,
        currencySymbol: String,
        interstitialAdLoaded: ((InterstitialAd?, String?) -> Unit)?,
        rewardedAdLoaded: ((RewardedInterstitialAd?, String?) -> Unit)?
    ) {
        // The counter is 2, but three loads run below: rewarded interstitial, native and
        // interstitial. Failure is reported when the count reaches zero, which can happen after
        // two failures while the third load is still pending.
        val adFailedCounter = AtomicInteger(2)
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        context.mainLooper.runSafely {
            val adManagerAdRequest = getAdManagerAdRequest(adUnitPrice)
            RewardedInterstitialAd.load(
                context,
                updatedAdUnitId(adUnitId, false),
                adManagerAdRequest,
                object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // The caller's raw callback gets "code: message" for every failure, even
                        // if no aggregate failure is reported.
                        rewardedAdLoaded?.invoke(
                            null,
                            "${adError.code}: ${adError.message}"
                        )
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                            crackleNewAdListener.onAdFailedToLoad(
                                error = internalErrorMsg
                            )
                        }
                    }

                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                        rewardedAdLoaded?.invoke(ad, name)
                        val crackleAd = CrackleAd(adUnitPrice)
                        crackleAd.currencySymbol = currencySymbol
                        ad.onPaidEventListener =
                            OnPaidEventListener { adValue: AdValue? ->
                                crackleAd.eCpm = (adValue?.valueMicros?.toDouble() ?: 0.0) / 1000000
                                crackleAd.currencyCode = adValue?.currencyCode ?: "USD"
                                crackleAd.currencyValue = currencyValue
                                crackleAd.paidEventListener?.onEvent()
                                crackleAd.paidEventExtendedListener?.onEvent(crackleAd)
                            }
                        try {
                            AdMediationManager.queueAd(
                                context.applicationContext,
                                name,
                                AdFormat.Reward,
                                ad,
                                if (crackleAd.getSlotId() > 0) {
                                    crackleAd.getSlotId()
                                } else {
                                    0
                                },
                                adUnitName,
                                crackleAd,
                                adapterVersion,
                                initializing = true
                            )
                        } catch (e: Exception) {
                            AdMediationManager.reportVersion(
                                "ssp=s${name}&core=1.2.6&sv=${
                                    originalGmaVersion
                                }&av=1.2.6.3", e.stackTraceToString())
                        }
                        // onAdLoaded here reports the unit price and passes false. The native path
                        // below passes true with value 0.0.
                        if (hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            ) && adFailedCounter.get() > 0
                        ) {
                            crackleNewAdListener.onAdLoaded(
                                crackleAd.eCpm,
                                false
                            )
                        }
                    }
                }
            )
        }
        context.mainLooper.runSafely {
            // The native load keeps the original unit id (true), unlike the two full-screen loads,
            // which rewrite it.
            val adLoader = AdLoader.Builder(context, updatedAdUnitId(adUnitId, true))
                .forNativeAd { nativeAd ->
                    nativeAd.onPaidEventListener = OnPaidEventListener { adValue ->
                        val ecpm = adValue.valueMicros.toDouble() / 1000000
                        // Each paid event builds a fresh CrackleAd. Its listeners are not set in
                        // the code shown, so the safe calls below may do nothing.
                        val crackleAd = CrackleAd(ecpm).apply {
                            currencyCode = adValue.currencyCode
                            this.currencyValue = currencyValue
                            this.currencySymbol = currencySymbol
                        }
                        crackleAd.paidEventListener?.onEvent()
                        crackleAd.paidEventExtendedListener?.onEvent(crackleAd)
                    }
                    if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                        crackleNewAdListener.onAdLoaded(crackleAdValue = 0.0, true)
                        // The native ad is handed to the activity only when this load wins the
                        // single success slot. Losing native ads are dropped.
                        InterstitialAdActivity.setNativeAd(nativeAd)
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                            crackleNewAdListener.onAdFailedToLoad(
                                error = internalErrorMsg
                            )
                        }
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        crackleNewAdListener.onAdClicked()
                    }

                    override fun onAdClosed() {
                        super.onAdClosed()
                        crackleNewAdListener.onAdClosed()
                    }
                }).withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(
                            VideoOptions.Builder()
                                .setStartMuted(isFullScreenMuted.get())
                                .build()
                        )
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_LEFT)
                        .build()
                ).build()
            // Only loadAd is guarded. An exception while building the loader escapes this block
            // without touching the counter.
            try {
                val adManagerAdRequest = getAdManagerAdRequest(adUnitPrice)
                adLoader.loadAd(adManagerAdRequest)
            } catch (e: Exception) {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdListener.onAdFailedToLoad(
                        error = internalErrorMsg
                    )
                }
            }
        }

        context.mainLooper.runSafely {
            val adManagerAdRequest = getAdManagerAdRequest(adUnitPrice)
            InterstitialAd.load(
                context,
                updatedAdUnitId(adUnitId, false),
                adManagerAdRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAdLoaded?.invoke(
                            null,
                            "${adError.code}: ${adError.message}"
                        )
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                            crackleNewAdListener.onAdFailedToLoad(
                                error = internalErrorMsg
                            )
                        }
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAdLoaded?.invoke(ad, name)
                        val crackleAd = CrackleAd(adUnitPrice)
                        crackleAd.currencySymbol = currencySymbol
                        ad.onPaidEventListener =
                            OnPaidEventListener { adValue: AdValue? ->
                                crackleAd.eCpm = (adValue?.valueMicros?.toDouble() ?: 0.0) / 1000000
                                crackleAd.currencyCode = adValue?.currencyCode ?: "USD"
                                crackleAd.currencyValue = currencyValue
                                crackleAd.paidEventListener?.onEvent()
                                crackleAd.paidEventExtendedListener?.onEvent(crackleAd)
                            }
                        try {
                            AdMediationManager.queueAd(
                                context.applicationContext,
                                name,
                                AdFormat.Inter,
                                ad,
                                if (crackleAd.getSlotId() > 0) {
                                    crackleAd.getSlotId()
                                } else {
                                    0
                                },
                                adUnitName,
                                crackleAd,
                                adapterVersion,
                                initializing = true
                            )
                        } catch (e: Exception) {
                            AdMediationManager.reportVersion(
                                "ssp=s${name}&core=1.2.6&sv=${
                                    originalGmaVersion
                                }&av=1.2.6.3", e.stackTraceToString())
                        }
                        if (hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            ) && adFailedCounter.get() > 0
                        ) {
                            crackleNewAdListener.onAdLoaded(
                                crackleAd.eCpm,
                                false
                            )
                        }
                    }
                }
            )
        }
    }

    override fun loadBannerAd(
        context: Context,
        adUnitName: String,
        originalAdUnitName: String,
        adUnitId: String,
        adUnitPrice: Double,
        adUnitTimeout: Long,
        slotId: Int,
        useOriginalAdUnitId: Boolean,
        extras: Bundle,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        adFormat: List<AdFormat>,
        onPaidEvent: (Double) -> Unit,
        onAdEvent: () -> Unit,
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(2)

        context.mainLooper.runSafely {
            try {
                // adFormat[0] throws on an empty list. The catch below then counts it as one
                // failure.
                val adManagerAdRequest = when (adFormat[0]) {
                    is AdFormat.B -> getAdManagerAdRequest(
                        adUnitPrice,
                        extras,
                        (adFormat[0] as AdFormat.B).p
                    )

                    is AdFormat.LB -> getAdManagerAdRequest(
                        adUnitPrice,
                        extras,
                        (adFormat[0] as AdFormat.LB).p
                    )

                    is AdFormat.AB -> getAdManagerAdRequest(
                        adUnitPrice,
                        extras,
                        (adFormat[0] as AdFormat.AB).p
                    )

                    else -> getAdManagerAdRequest(
                        adUnitPrice,
                        extras
                    )
                }
                // This is never reassigned, so the activities always receive originalAdUnitName
                // rather than adUnitName.
                var updatedAdUnitName = originalAdUnitName
                var impressionLoadTime = 0L
                val adLoader = AdLoader.Builder(context, updatedAdUnitId(adUnitId, useOriginalAdUnitId))
                    .forNativeAd { nativeAd ->
                        nativeAd.onPaidEventListener = OnPaidEventListener { adValue ->
                            context.mainLooper.runSafely {
                                onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
                            }
                        }
                        // A native response wins the shared flag and is routed by the first
                        // format. AB and LB get their own activities, and everything else,
                        // including an empty list, goes to BannerAdActivity.
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(crackleAdValue = 0.0, true)
                            if (adFormat.size > 0) {
                                if (adFormat[0] is AdFormat.AB) {
                                    AdaptiveBannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName)
                                } else if (adFormat[0] is AdFormat.LB) {
                                    LargeBannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName)
                                } else {
                                    BannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName)
                                }
                            } else {
                                BannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName)
                            }
                        }
                    }
                    .forAdManagerAdView({ adManagerAdView ->
                        adManagerAdView.onPaidEventListener = OnPaidEventListener { adValue ->
                            context.mainLooper.runSafely {
                                onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
                            }
                        }
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                            // The AdManagerAdView itself is not handed anywhere here. Only the
                            // loaded signal is sent.
                            crackleNewAdViewAdListener.onAdLoaded(crackleAdValue = 0.0, false)
                        }
                    },
                        *adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
                    )
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)
                            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(
                                    error = internalErrorMsg
                                )
                            }
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            crackleNewAdViewAdListener.onAdClicked()
                        }

                        override fun onAdClosed() {
                            super.onAdClosed()
                            crackleNewAdViewAdListener.onAdClosed()
                        }
                    }).withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build()
                            ).build()
                    ).build()
                adLoader.loadAd(adManagerAdRequest)
            } catch (e: Throwable) {
                // A thrown setup or load error counts as one failure. With the counter at 2, a
                // single throw never reports failure by itself.
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(
                        error = internalErrorMsg
                    )
                }
                AdMediationManager.reportVersion(
                    "ssp=s${name}&core=1.2.6&sv=${
                        originalGmaVersion
                    }&av=1.2.6.3", e.stackTraceToString())
            }
        }

    }

    override fun loadBannerAdView(
        context: Context,
        adUnitName: String,
        adUnitId: String,
        adUnitPrice: Double,
        adUnitTimeout: Long,
        currencyValue: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        adFormat: List<AdFormat>,
        currencySymbol: String,
        adViewLoaded: ((AdManagerAdView?, String?) -> Unit)?
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(2)
        context.mainLooper.runSafely {
            try {
                val adManagerAdRequest = when (adFormat[0]) {
                    is AdFormat.B -> getAdManagerAdRequest(
                        adUnitPrice,
                        isCollapsible = (adFormat[0] as AdFormat.B).p
                    )

                    is AdFormat.LB -> getAdManagerAdRequest(
                        adUnitPrice,
                        isCollapsible = (adFormat[0] as AdFormat.LB).p
                    )

                    is AdFormat.AB -> getAdManagerAdRequest(
                        adUnitPrice,
                        isCollapsible = (adFormat[0] as AdFormat.AB).p
                    )

                    else -> getAdManagerAdRequest(adUnitPrice)
                }
                // A Ref.ObjectRef holds the name so the native callback reads the current element
                // when it runs.
                val updatedAdUnitName = Ref.ObjectRef<String>().apply { element = adUnitName }
                var impressionLoadTime = 0L
                // Banner views always use the original unit id.
                val adLoader = AdLoader.Builder(context, updatedAdUnitId(adUnitId, true))
                    .forNativeAd { nativeAd ->
                        nativeAd.onPaidEventListener = OnPaidEventListener { adValue ->
                            context.mainLooper.runSafely {
                                val ecpm = adValue.valueMicros.toDouble() / 1000000
                                val crackleAd = CrackleAd(ecpm).apply {
                                    this.currencyCode = adValue.currencyCode
                                    this.currencyValue = currencyValue
                                    this.currencySymbol = currencySymbol
                                }
                                crackleAd.paidEventListener?.onEvent()
                                crackleAd.paidEventExtendedListener?.onEvent(crackleAd)
                            }
                        }
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(crackleAdValue = 0.0, true)
                            if (adFormat.size > 0) {
                                if (adFormat[0] is AdFormat.AB) {
                                    AdaptiveBannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName.element)
                                } else if (adFormat[0] is AdFormat.LB) {
                                    LargeBannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName.element)
                                } else {
                                    BannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName.element)
                                }
                            } else {
                                BannerAdActivity.setNativeAd(nativeAd, updatedAdUnitName.element)
                            }
                        }
                    }
                    .forAdManagerAdView({ adManagerAdView ->
                        adManagerAdView.onPaidEventListener = OnPaidEventListener { adValue ->
                            context.mainLooper.runSafely {
                                val ecpm = adValue.valueMicros.toDouble() / 1000000
                                val crackleAd = CrackleAd(ecpm).apply {
                                    this.currencyCode = adValue.currencyCode
                                    this.currencyValue = currencyValue
                                    this.currencySymbol = currencySymbol
                                }
                                crackleAd.paidEventListener?.onEvent()
                                crackleAd.paidEventExtendedListener?.onEvent(crackleAd)
                            }
                        }
                        // adViewLoaded receives the view only when this response wins the success
                        // flag.
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(crackleAdValue = 0.0, false)
                            adViewLoaded?.invoke(adManagerAdView, name)
                        }
                    },
                        *adFormat[0].toAdManagerAdSize(context).toTypedArray()
                    )
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)
                            // Every view-load failure is forwarded raw, before the aggregate
                            // check.
                            adViewLoaded?.invoke(
                                null,
                                "${adError.code}: ${adError.message}"
                            )
                            if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(
                                    error = internalErrorMsg
                                )
                            }
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            crackleNewAdViewAdListener.onAdClicked()
                        }

                        override fun onAdClosed() {
                            super.onAdClosed()
                            crackleNewAdViewAdListener.onAdClosed()
                        }
                    }).withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build()
                            ).build()
                    ).build()
                adLoader.loadAd(adManagerAdRequest)
            } catch (e: Exception) {
                if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(
                        error = internalErrorMsg
                    )
                }
            }
        }
    }

    override fun getName(): String {
        return context.getString(R.string.ams_display_name)
    }

    override val adapterVersion: String
        get() = context.getString(R.string.ams_adapter_version)

    private var gmaVersion: String = ""
    private var originalGmaVersion: String = ""

    override fun initialize(
        context: Context,
        initializationError: ((String?) -> Unit)
    ) {
        // initializationError is invoked with null right after the reporter initializes, whatever
        // that call reported through the same callback.
        GmsVersionReporter.initialize(context, initializationError)
        initializationError.invoke(null)
    }

    override fun setFullScreenMuted(isMuted: Boolean) {
        isFullScreenMuted.set(isMuted)
    }

    /**
     * Only views that are AdManagerAdView or NativeAdView are destroyed. Other views are searched
     * through their children.
     */
    override fun destroyActivities() {
        nativeBannerAd = null
        nativeAppOpenAd = null
        destroyAds(AdaptiveBannerAdActivity.bottomAdAdaptiveBannerView)
        destroyAds(LargeBannerAdActivity.bottomAdLargeBannerView)
        destroyAds(BannerAdActivity.bottomAdBannerView)
    }

    private fun getAdManagerAdRequest(
        price: Double,
        bundle: Bundle = Bundle(),
        isCollapsible: String = ""
    ): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        try {
            // The price is scaled to hundredths and rounded up, with a tiny epsilon subtracted so
            // that floating-point noise does not bump exact values. For example, 1.23 gives
            // ceil(122.999999999) = 123, and 0.011 gives 2. A value of 0 adds no "ct" key.
            var ctValue = (ceil((price * 100) - 0.000000001)).toInt()
            if (ctValue != 0) {
                builder.addCustomTargeting("ct", ctValue.toString())
            }
            val keys = bundle.keySet()
            for (key in keys) {
                // content_url is applied as the content URL below, not as custom targeting.
                if (key == "content_url") {
                    continue
                }
                // Only String values become targeting. Values of other types read as null and are
                // skipped.
                val value = bundle.getString(key)
                if (value != null) {
                    builder.addCustomTargeting(key, value)
                }
            }
        } catch (e: Throwable) {
            AdMediationManager.reportVersion(
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3", e.stackTraceToString())
        }
        // Each optional field gets its own try, so a failure in one is reported and the request is
        // still built with the rest.
        try {
            val contentUrl = bundle.getString("content_url")
            if (!contentUrl.isNullOrEmpty()) {
                builder.setContentUrl(contentUrl)
            }
        } catch (e: Throwable) {
            AdMediationManager.reportVersion(
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3", e.stackTraceToString())
        }

        try {
            bundle.getString("request_agent").let {
                if (!it.isNullOrEmpty()) {
                    builder.setRequestAgent(it)
                }
            }
        } catch (e: Throwable) {
            AdMediationManager.reportVersion(
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3", e.stackTraceToString())
        }
        try {
            bundle.getString("x").let {
                if (!it.isNullOrEmpty()) {
                    builder.setPublisherProvidedId(it)
                }
            }
        } catch (e: Throwable) {
            AdMediationManager.reportVersion(
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3", e.stackTraceToString())
        }
        try {
            val extras = Bundle()

            // Only an explicit false consent adds npa=1. A null consent adds nothing.
            CrackleSettings.gdprConsent?.let {
                if (!it) {
                    extras.putString("npa", "1")
                }
            }

            // Only an explicit true adds rdp=1.
            CrackleSettings.doNotTrackStatus?.let {
                if (it) {
                    extras.putInt("rdp", 1)
                }
            }

            // An empty isCollapsible, the default, leaves the collapsible extra out.
            if (isCollapsible.isNotEmpty()) {
                extras.putString("collapsible", isCollapsible)
            }
            // The extras bundle is attached even when empty.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        } catch (e: Throwable) {
            AdMediationManager.reportVersion(
                "ssp=s${name}&core=1.2.6&sv=${
                    originalGmaVersion
                }&av=1.2.6.3", e.stackTraceToString())
        }
        return builder.build()
    }

    private fun getAdManagerAdSize(
        adFormat: AdFormat,
        context: Context
    ): AdSize {
        return when (adFormat) {
            is AdFormat.B -> AdSize.BANNER
            is AdFormat.AB -> if (AppState.isFoldableDevice(context = context)) {
                AdSize.getInlineAdaptiveBannerAdSize(
                    AppState.getAdWidth(context),
                    AppState.getAdAdaptiveHeight(context)
                )
            } else {
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    AppState.getAdWidth(context)
                )
            }

            is AdFormat.LB -> AdSize.LARGE_BANNER

            else -> AdSize.BANNER
        }
    }

    override fun getAdMobSize(
        adFormat: AdFormat,
        context: Context
    ): AdSize {
        return when (adFormat) {
            is AdFormat.B -> AdSize.BANNER
            is AdFormat.AB -> if (AppState.isFoldableDevice(context = context)) {
                AdSize.getInlineAdaptiveBannerAdSize(
                    AppState.getAdWidth(context),
                    AppState.getAdAdaptiveHeight(context)
                )
            } else {
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    AppState.getAdWidth(context)
                )
            }

            is AdFormat.LB -> AdSize.LARGE_BANNER

            else -> AdSize.BANNER
        }
    }

    private fun AdFormat.toAdManagerAdSize(
        context: Context,
    ): List<AdSize> {
        val baseAdSize = getAdManagerAdSize(this, context)
        // Adaptive banners expand into every candidate size. Fixed formats give a single size.
        return if (this is AdFormat.AB) {
            baseAdSize.getAllPossibleAdSize(this, context)
        } else {
            listOf(baseAdSize)
        }
    }

    private fun updatedAdUnitId(
        adUnitId: String,
        paidEventListener: Boolean
    ): String {
        // True keeps the id unchanged. False replaces the first "/digits/" segment with "/0/", so
        // "/123/unit" becomes "/0/unit". An id with no such segment is returned unchanged.
        if (paidEventListener) {
            return adUnitId
        }
        val zeroGidRegex = Regex("/\\d+/")
        val updatedAdUnitId = adUnitId.replaceFirst(zeroGidRegex, "/0/")
        return updatedAdUnitId
    }

    private fun destroyAds(
        view: View?,
        recursiveCount: Int = 0
    ) {
        // Recursion stops below five levels of children, so deeper ad views are not destroyed.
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

    private fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 10 dp at density
        // 2.625 gives 26.25 + 0.5, which becomes 26.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    private val internalErrorMsg: AdsError
        get() {
            // A new AdsError(-1, "Internal Error") is built on each access, and every aggregate
            // failure reports this generic error.
            return AdsError(-1, "Internal Error")
        }

    companion object {
        val instance = ZZS3()
        private const val GMA_ADAPTER = "tech.jalvalor.customadapter.CrackleMediationAdapter"

        /**
         * The mute setting lives in the companion object, so it is shared by all instances and
         * applies to full-screen and app-open native video. Banners always start muted.
         */
        private val isFullScreenMuted = AtomicBoolean(false)
    }

}
