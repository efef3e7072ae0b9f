/*
 * A Prebid interstitial adapter built on the banner base class. Its AdParams name INTERSTITIAL and
 * the Google Mobile Ads AdActivity as the supported activity. Ad and player config come from
 * PrebidBridge2. Once an ad loads, the ad view is searched through ReflectionHelper for the MRAID
 * WebView, which is passed to webViewHandler. Ad data exists only when the params carry an
 * InAppBidding object.
 */
package p.haeg.mediation

import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlin.collections.listOf

class PrebidInterstitialAdapter2(adNetworkParams: AdNetworkParams) : BannerAdNetworkBase(
    adNetworkParams = adNetworkParams, adNetworkHandler = AdNetworkHandler(
        adParams = AdParams(
            dispatcher = adNetworkParams.eventDispatcher,
            scope = adNetworkParams.scope,
            sdk = AdSdk.PREBID,
            supportedActivities = listOf(
                "com.google.android.gms.ads.AdActivity"
            ),
            adFormat = AdFormat.INTERSTITIAL,
            mediation = adNetworkParams.mediatorExtraData.mediatorSdk,
            adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
            playerSource = EventTracker()
        )
    ), false
), AdPlayerProvider {

    /**
     * Declared above the init block, so the bridge is already built when initAdNetwork runs.
     */
    private val bridge = PrebidBridge2(adNetworkParams)

    override fun getPlayerConfig(
        adDataType: AdDataType, playerConfigOwner: PlayerConfigOwner
    ): RefPlayerConfigBase = bridge.getPlayerConfig(adDataType, playerConfigOwner)

    init {
        initAdNetwork(
            adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, AdNetworkOptions()
        )
        // metaDataExtractor is nullable, so the ad view info set here can be null.
        adViewInfoHolder.setAdViewInfo(adNetworkParams.metaDataExtractor?.getAdViewInfo())
    }

    override fun onDestroy() {
        super.onDestroy()
        initBridge()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // The WebView search only happens when the bridge's config has details. Their getMd()
        // value steers the lookup.
        getAdConfig().getDetails()?.let {
            ReflectionHelper.findAndBind(
                AdObjectType.PREBID_GAM_INTERSTITIAL_MRAID_WEBVIEW,
                WebView::class.java, adNetworkView, it.getMd()
            ) { getField -> webViewHandler.onWebViewFound(getField as WebView) }
        }
    }

    override fun initAdData(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // Without inAppBidding, adData is set to null. The cast below throws if metaDataExtractor
        // is not a PrebidMetaDataExtractor.
        adData = adNetworkParams.inAppBidding?.let {
            PrebidAdData(
                inAppBidding = it, classNameList = adNetworkHandler?.adParams?.supportedActivities,
                dataExtractor = adNetworkParams.metaDataExtractor as PrebidMetaDataExtractor,
                mediatorExtraData = mediatorExtraData, nativeFormatClass = null, eventBus = getEventDispatcher()
            )
        }
    }

    override fun getAdConfig() = bridge.getAdConfig()

    protected fun initBridge() {
        bridge.init()
    }
}
