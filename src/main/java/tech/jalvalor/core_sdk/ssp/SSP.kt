package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/** An ad network adapter ("SSP") as the Crackle core sees it: found by class name, registered by [name]. */
interface SSP {

    val name: String
    val adapterVersion: String
    val sdkVersion: String
    val isInitRequired: Boolean
    val isCompatibleWithPublisher: Boolean
    val isCachingSupported: Boolean
    val isInterstitialSupported: Boolean
    val isAppOpenSupported: Boolean

    fun isBidSupported(): Boolean
    fun isNativeAdSupported(): Boolean
    fun isRewardedSupported(): Boolean
    fun isRewardedInterstitialSupported(): Boolean
    fun isCrackleTestAdSupported(): Boolean
    fun isAdAttributionEnabled(): Boolean
    fun canSetFloorPriceProgrammatically(): Boolean
    /** 0: no key-values in reporting; 1 and 2 pick the key set. */
    fun canPassKeyValueInReporting(): Int
    /**
     * Asked per format, because an adapter may fill some banner formats and not others.
     */
    fun isBannerAdSupported(adFormat: AdFormat): Boolean
    fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean

    /**
     * Start-up ends through onInit rather than a return value, so an adapter may finish it
     * asynchronously.
     */
    fun init(
        context: Context, appKey: String, classPath: String,
        initDelay: Int, crackleId: String, onInit: () -> Unit
    )
    fun setAppVolume(context: Context, volume: Double)
    fun registerWebView(webView: WebView)

    /**
     * Nothing is returned: the bid, or its failure, reaches the core through crackleInAppListener.
     */
    fun getBid(
        context: Context, adUnitId: String, adFormat: AdFormat, floorPrice: Double,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>, timeoutMs: Long,
        isNormalBannerEnabled: Boolean, crackleAdUnitId: String,
        crackleInAppListener: CrackleInAppListener
    )

    /**
     * bidPayload is typed Any and is opaque to the core; only the adapter that made it reads it.
     * timeoutMs is in milliseconds. onImpression and onRevenue are the core's own hooks, kept
     * apart from the publisher's listener.
     */
    fun loadAppOpenAd(
        context: Context, adUnitId: String, listener: CrackleNewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, floorPrice: Double,
        bidPayload: Any, addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        loadTimeout: Long, bidTimeout: Long, extras: Bundle, placementType: Int,
        timeoutMs: Long, crackleAdUnitId: String, isBidBased: Boolean, isTestAd: Boolean
    )
    fun loadInterstitialAd(
        context: Context, adUnitId: String, listener: CrackleNewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, floorPrice: Double,
        bidPayload: Any, addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        loadTimeout: Long, bidTimeout: Long, extras: Bundle, placementType: Int,
        timeoutMs: Long, crackleAdUnitId: String, isBidBased: Boolean, isTestAd: Boolean
    )
    fun loadRewardedAd(
        context: Context, adUnitId: String, listener: CrackleNewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, floorPrice: Double,
        bidPayload: Any, addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        loadTimeout: Long, bidTimeout: Long, extras: Bundle, placementType: Int,
        timeoutMs: Long, crackleAdUnitId: String, isBidBased: Boolean, isTestAd: Boolean
    )
    fun loadRewardedInterstitialAd(
        context: Context, adUnitId: String, listener: CrackleNewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, floorPrice: Double,
        bidPayload: Any, addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        loadTimeout: Long, bidTimeout: Long, extras: Bundle, placementType: Int,
        timeoutMs: Long, crackleAdUnitId: String, isBidBased: Boolean, isTestAd: Boolean
    )

    /** No format list and no add-on map; a request id after the Crackle unit id. */
    fun loadNativeAd(
        context: Context, adUnitId: String, listener: CrackleNewAdViewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, floorPrice: Double,
        bidPayload: Any, loadTimeout: Long, bidTimeout: Long, extras: Bundle,
        placementType: Int, timeoutMs: Long, crackleAdUnitId: String, requestId: String,
        isBidBased: Boolean, isTestAd: Boolean
    )
    /**
     * adFormats lists the formats this one load may fill; the result reaches listener as a
     * CrackleAd.
     */
    fun loadBannerAd(
        context: Context, adUnitId: String, adFormats: List<AdFormat>,
        listener: CrackleNewAdViewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, floorPrice: Double,
        bidPayload: Any, addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        loadTimeout: Long, bidTimeout: Long, extras: Bundle, placementType: Int,
        timeoutMs: Long, isNormalBannerEnabled: Boolean, crackleAdUnitId: String,
        requestId: String, isBidBased: Boolean, isTestAd: Boolean
    )
    /** loadBannerAd's parameters and an extra id before the request id. */
    fun loadUnifiedAd(
        context: Context, adUnitId: String, adFormats: List<AdFormat>,
        listener: CrackleNewAdViewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, floorPrice: Double,
        bidPayload: Any, addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        loadTimeout: Long, bidTimeout: Long, extras: Bundle, placementType: Int,
        timeoutMs: Long, isNormalBannerEnabled: Boolean, crackleAdUnitId: String,
        extraId: String, requestId: String, isBidBased: Boolean, isTestAd: Boolean
    )

    /**
     * ad is the object this adapter's load produced, passed back as Any. adListener, the older
     * listener, may be null, but newAdListener is always given.
     */
    fun showAppOpenAd(
        activity: Activity, ad: Any, adListener: CrackleAdListener?,
        newAdListener: CrackleNewAdListener, onClose: () -> Unit,
        onRevenue: (Double) -> Unit, showTimeout: Int
    )
    fun showInterstitialAd(
        activity: Activity, ad: Any, adListener: CrackleAdListener?,
        newAdListener: CrackleNewAdListener, onClose: () -> Unit,
        onRevenue: (Double) -> Unit, showTimeout: Int
    )
    /**
     * Rewarded shows also take a reward listener, which is never null.
     */
    fun showRewardedAd(
        activity: Activity, ad: Any, adListener: CrackleAdListener?,
        newAdListener: CrackleNewAdListener, rewardListener: CrackleUserRewardListener,
        onClose: () -> Unit, onRevenue: (Double) -> Unit, showTimeout: Int
    )
    fun showRewardedInterstitialAd(
        activity: Activity, ad: Any, adListener: CrackleAdListener?,
        newAdListener: CrackleNewAdListener, rewardListener: CrackleUserRewardListener,
        onClose: () -> Unit, onRevenue: (Double) -> Unit, showTimeout: Int
    )
    /**
     * binder maps the ad's assets to views; the returned ViewGroup holds the shown ad.
     */
    fun showNativeAd(
        context: Context, ad: CrackleNativeAd, binder: CrackleNativeAdViewBinder
    ): ViewGroup
    /**
     * mainView and mediaView may be null; the ad is shown in container.
     */
    fun showMaxNativeAd(
        context: Context, ad: CrackleNativeAd, mainView: View?, container: ViewGroup,
        mediaView: View?, clickableViews: List<View>
    ): ViewGroup

    /**
     * Each destroy takes the object that adapter's load produced, except a native ad, which is
     * released through its CrackleNativeAd.
     */
    fun destroyBannerAd(any: Any)
    fun destroyInterstitialAd(ad: Any)
    fun destroyRewardedAd(ad: Any)
    fun destroyRewardedInterstitialAd(ad: Any)
    fun destroyAppOpenAd(ad: Any)
    fun destroyNativeAd(ad: CrackleNativeAd)
}
