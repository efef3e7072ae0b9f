/*
 * Interstitial adapter for BIGO_ADS. Its request carries Bigo's ad activity class names and an
 * MRAID player media request. It reads the network's interstitial config from AdManager at
 * construction and again on resetConfig. It creates an InterstitialAdRenderer only when that
 * config is present. After a load it locates a WebView inside the loaded view and forwards it to
 * the listener. On activity attach and on display it dispatches an AdEvent naming the callback
 * ("onAdActivityDisplayed" or "onAdDisplayed") with a BigoInterstitialCallback.
 */
package p.haeg.mediation

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers

internal class BigoInterstitialAdapter(adNetworkParams: AdNetworkParams) :
    BannerAdNetworkBase(adNetworkParams, buildRequest(adNetworkParams), false) {

    private var bigoConfig: BigoInterstitialConfig? = null

    init {
        // The config is loaded before initializeAdView, so bigoConfig is already set when
        // initialization runs.
        loadBigoConfig()
        initializeAdView(adNetworkParams.adUnit, adNetworkParams.mediatorExtraData, null, null)
    }

    /**
     * Leaves adRenderer unchanged if the view or extra data is null, the holder is not an
     * AdBaseHolder, or no config is loaded.
     */
    override fun createRenderer(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        if (adView == null) return
        if (mediatorExtraData == null) return
        val adViewHolder = getNetworkParams().adViewHolder as? AdBaseHolder<*> ?: return
        if (bigoConfig != null) {
            adRenderer = InterstitialAdRenderer(
                adView,
                getAdFeatures()?.params?.adActivityClassNames,
                AdFormat.INTERSTITIAL,
                mediatorExtraData,
                adViewHolder,
                getEventDispatcher()
            )
        }
    }

    /**
     * Order: base handling first, then the player-data-ready event, then the AdEvent with the
     * activity as its view. A null activity skips the AdEvent but not the player event.
     */
    override fun onActivityAttached(activity: Activity?) {
        super.onActivityAttached(activity)
        getEventDispatcher().dispatchEvent(AdLifecycleEvent.ON_AD_PLAYER_DATA_READY, activity)
        notifyAdEvent(activity, "onAdActivityDisplayed")
    }

    override fun resetConfig() {
        super.resetConfig()
        loadBigoConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // The config's md value is passed as the default, or null when there is no config or no
        // details. The listener receives the view the lookup delivers to the callback.
        ReflectionHelper.findView(
            type = ReflectionObjectType.BIGO_INTERSTITIAL_WV,
            classType = WebView::class.java,
            rootView = adNetworkView,
            defaultValue = bigoConfig?.getConfigDetails()?.md,
        ) { v ->
            adListenerRef.onAdLoaded(v)
        }
    }

    private fun loadBigoConfig() {
        // The cast is unchecked against null, so this throws if getAdapter returns null or a
        // different type.
        bigoConfig = AdManager.getDefaultInstance()
            .getAdapter(AdSdk.BIGO_ADS, AdFormat.INTERSTITIAL) as BigoInterstitialConfig
    }

    override fun onAdDisplayed(view: Any?) {
        super.onAdDisplayed(view)
        notifyAdEvent(view, "onAdDisplayed")
    }

    private fun notifyAdEvent(view: Any?, funcName: String) {
        if (view == null) return
        // adFormat comes from the config's md value, with a fixed fallback when the config or its
        // details are missing.
        getAdEventDispatcher().dispatchEvent(
            AdEvent(
                scope = getNetworkParams().scope,
                objectType = ReflectionObjectType.BIGO_INTERSTITIAL_WV,
                adView = view,
                adFormat = bigoConfig?.getConfigDetails()?.md ?: 7,
                listenerRef = adListenerRef,
                parameterType = BigoInterstitialWebView::class.java,
                functionName = funcName,
                callback = BigoInterstitialCallback(view, this),
            )
        )
    }

    companion object {
        /**
         * Kept in the companion because it runs as a superclass constructor argument, before the
         * instance exists.
         */
        private fun buildRequest(adNetworkParams: AdNetworkParams): AdFeatures =
            AdFeatures(
                params = AdParams(
                    eventDispatcher = adNetworkParams.eventDispatcher,
                    scope = adNetworkParams.scope,
                    adNetwork = AdSdk.BIGO_ADS,
                    adActivityClassNames = getAdActivityClasses(),
                    adFormat = AdFormat.INTERSTITIAL,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    mediatorAdUnitId = adNetworkParams.mediatorExtraData.mediatorAdUnitId,
                    adRequestMedia = createMediaRequest(adNetworkParams)
                )
            )

        /**
         * Describes an MRAID player. It reports readiness on Dispatchers.Default and waits on
         * Dispatchers.Main, and it is tagged with the media object type's enum name.
         */
        private fun createMediaRequest(adNetworkParams: AdNetworkParams) =
            AdRequestMedia(
                PlayerParams(
                    adNetwork = AdSdk.BIGO_ADS,
                    adFormat = AdFormat.INTERSTITIAL,
                    adDataType = AdDataType.MRAID,
                    scope = adNetworkParams.scope,
                    objectType = ReflectionObjectType.BIGO_INTERSTITIAL_MEDIA,
                    readyPlayerDispatcher = Dispatchers.Default,
                    waitPlayerDispatcher = Dispatchers.Main,
                    playerViewTag = ReflectionObjectType.BIGO_INTERSTITIAL_MEDIA.name,
                    playerConfigOwner = PlayerConfigOwner.AD
                )
            )

        /**
         * Fully qualified activity class names, passed as strings in the request's
         * adActivityClassNames.
         */
        private fun getAdActivityClasses(): List<String> =
            listOf(
                "sg.bigo.ads.api.AdActivity",
                "sg.bigo.ads.api.CompanionAdActivity"
            )
    }
}
