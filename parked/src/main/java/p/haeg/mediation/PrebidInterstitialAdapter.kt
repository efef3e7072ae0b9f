/*
 * Adapts Prebid interstitial ads to the banner network base flow. The constructor wraps the load
 * params in an AdWrapper that names the Prebid dialog class with the interstitial format, then
 * initializes at once. Player configs and config details come from a PlayerConfigLoader, and media
 * tracking comes from a MediaConfigTracker. Setup starts config tracking and activation starts ad
 * tracking. On load it searches the ad view for a WebView, and on display it searches for the
 * interstitial dialog, both by reflection ids and only when the config supplies details.
 */
package p.haeg.mediation

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.prebid.mobile.rendering.interstitial.AdInterstitialDialog

internal class PrebidInterstitialAdapter(
    adNetworkParams: AdNetworkParams,
    private val reflectionIdParams: ReflectionIdParams
) : BannerAdNetworkBase(
    loadParams = adNetworkParams,
    ownershipInfo = AdWrapper(
        AdParams(
            adNetworkParams.eventBus,
            adNetworkParams.coroutineScope,
            AdSdk.PREBID,
            listOf("org.prebid.mobile.rendering.interstitial.AdInterstitialDialog"),
            AdFormat.INTERSTITIAL,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.mediatorAdUnitId,
            EventTracker()
        )
    ), trackShowOnLoad = false
),
    PlayerConfigProvider {
    private val playerConfigs = PlayerConfigLoader(adNetworkParams)
    private val mediaConfigs = MediaConfigTracker(adNetworkParams)

    init {
        // Runs during construction, after both config helpers above are assigned, since property
        // initializers and init blocks run in declaration order.
        initialize(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, AdLoadOptions())
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner
    ): RefPlayerConfigBase {
        return playerConfigs.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun onSetup() {
        super.onSetup()
        startConfigTracking()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        val config = getConfigDetails().getWebViewDetails()
        // Without WebView details in the config no search runs, so the WebView handler is never
        // called.
        if (config != null) {
            ObjectFinder.find(
                reflectionIdParams.webViewIds(),
                WebView::class.java,
                adNetworkView,
                config.md
            ) { webView ->
                this.webViewHandler.onWebViewFound(webView)
            }
        }
    }

    override fun prepareInAppBidding(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        val prebidData = getNetworkParams().inAppBidding
        // Stays null when the network params carry no in-app bidding data; the metadata extractor
        // must be a PrebidMetaDataExtractor or the cast throws.
        inAppBiddingData = prebidData?.let { prebid ->
            PrebidAdData(
                prebid,
                getAdWrapper()?.getAdParams()?.getAdClassNames(),
                getNetworkParams().metaDataExtractor as PrebidMetaDataExtractor,
                mediatorExtraData,
                null,
                getEventBus()
            )
        }
    }

    override fun onAdDisplayed(view: Any?) {
        // Ad unit data is updated and the display event is sent before the dialog lookup, which
        // sends its own event only if a dialog is found.
        updateAdUnitData(getNetworkParams().mediatorExtraData.adUnitData)
        getEventBus().dispatch(AdLifecycleEvent.ON_AD_DISPLAYED, view)

        // The name check guards the AdInterstitialDialog reference below when Prebid's rendering
        // classes are not on the classpath.
        if (ClassAvailability.isClassAvailable("org.prebid.mobile.rendering.interstitial.AdInterstitialDialog")) {
            val config = getConfigDetails().getDialogDetails()
            if (config != null) {
                ObjectFinder.find(
                    reflectionIdParams.dialogIds(),
                    AdInterstitialDialog::class.java,
                    view,
                    config.md
                ) { interstitialDialog ->
                    interstitialDialog?.let {
                        getEventBus().dispatch(AdLifecycleEvent.ON_AD_DIALOG_DISPLAYED, it)
                    }
                }
            }
        }
    }

    override fun onActivate() {
        super.onActivate()
        startAdTracking()
    }

    override fun onActivityAttached(activity: Activity?) {
    }

    override fun getConfigDetails(): AdConfigDetails = playerConfigs.getConfigDetails()

    override fun startAdTracking() = mediaConfigs.startTracking()
    override fun startConfigTracking() = playerConfigs.startTracking()
}
