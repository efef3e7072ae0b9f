/*
 * Connects AdSdk.GAM banner ads to the mediation base class. The companion builds a
 * BannerAdWrapper for the superclass constructor, and init then calls setupAdapter. reloadConfig
 * refreshes the base config and then the banner config, which createTracker hands to
 * MetaDataWrapper. The resulting tracker feeds extractData.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class GamBannerAdapter constructor(adNetworkParams: AdNetworkParams) : AdNetworkAdapter(adNetworkParams, createAdapter(adNetworkParams), true) {
    companion object {
        /**
         * Lives in the companion because the wrapper is a superclass constructor argument, so no
         * instance member exists yet.
         */
        private fun createAdapter(adNetworkParams: AdNetworkParams) : BannerAdWrapper = BannerAdWrapper(
            AdParams(
                adNetworkParams.listenerParams,
                adNetworkParams.coroutineScope,
                AdSdk.GAM,
                emptyList(),
                AdFormat.BANNER,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.adapterSdkVersion,
                AdParamsExtra()
            )
        )
    }
    /**
     * Declared before the init block, so its null initializer runs first and any value set during
     * setupAdapter is kept.
     */
    private var gamBannerConfig: GamBannerConfig? = null
    init { setupAdapter(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null) }
    override fun reloadConfig() {
        super.reloadConfig()
        loadBannerConfig()
    }
    /**
     * When mediatorExtraData is null, or construction throws, any existing tracker stays
     * unchanged; the exception is only logged.
     */
    override fun createTracker(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        if (mediatorExtraData == null) return
        try {
            tracker = MetaDataWrapper(adView, mediatorExtraData, gamBannerConfig, adConfig().metaData() as AdMetaDataExtractor<Any>, adConfig().isEnabled())
        } catch (ex: Exception) {
            p.haeg.mediation.ErrorLogger.log(ex)
        }
    }
    override fun extractData(data: Any): JSONObject? {
        tracker?.protectionDataExtra()?.let { protectionDataExtra ->
            insightsUtil?.let {
                it.setNetworkBannerResequestData(protectionDataExtra)
            }
        }
        // Null when there is no tracker or when its metadata is not a JSONObject.
        return tracker?.metaData()?.getData() as? JSONObject
    }
    override fun inspectView(view: Any?): Void? {
        return null
    }
    private fun loadBannerConfig() {
        gamBannerConfig = ConfigManager.getInstance().getAdNetworkConfig(AdSdk.GAM, AdFormat.BANNER) as GamBannerConfig
    }
    /**
     * Ignores both arguments and returns the adapter config's metadata instead.
     */
    override fun adData(view: Any?, adContent: String?): Any? {
        return adConfig().metaData()?.getData()
    }
}
