/*
 * Picks the ad object that an interstitial adapter should inspect, based on which mediation SDK
 * delivered the ad. For IronSource and LevelPlay it reads that SDK's Vungle adapter instance by
 * reflection, stores a placement-keyed map in registry and looks the placement id up there. The
 * other listed mediators go through CacheManager, and every remaining SDK uses the raw ad object.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.IronSource

class VungleInterstitialAdapter(
    @JvmField val adNetworkParams: AdNetworkParams
) : BaseAdNetwork() {
    override fun getAdNetworkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createAdapter(): AdAdapter {
        return VungleInterstitialAdapterBuilder().build(adNetworkParams)
    }

    override fun resolveAdObject(): Any? {
        return when (getAdNetworkParams().mediatorExtraData.mediatorSdk) {
            AdSdk.MAX,
            AdSdk.ADMOB,
            AdSdk.GAM,
            AdSdk.ADMOST,
            AdSdk.GRAVITE -> CacheManager.findAdObject(
                getAdNetworkParams().adObject,
                AdFormat.INTERSTITIAL,
                AdObjectType.VUNGLE_INTERSTITIAL_OBJECT
            )
            AdSdk.IRONSOURCE,
            AdSdk.LEVELPLAY -> getCachedInterstitial()
            else -> getAdNetworkParams().adObject
        }
    }

    /**
     * A non-empty registry is tried first by placement id. A missing entry, or an empty or null
     * registry, falls back to a fresh reflective search, which also refreshes registry.
     */
    fun getCachedInterstitial(): Any? {
        return registry?.takeIf { it.isNotEmpty() }
            ?.let { it[getAdNetworkParams().mediatorExtraData.placementId] ?: findInterstitialObject() }
            ?: findInterstitialObject()
    }

    fun findVungleConfig(): AdNetworkConfigBase? {
        return AdManager.getDefaultInstance()
            .getAdapter(AdSdk.VUNGLE, AdFormat.INTERSTITIAL) as? AdNetworkConfigBase
    }

    /**
     * Reads [fieldName] from the interstitial ad unit adapter stored in [map].
     */
    fun findNestedMap(map: Map<*, *>, fieldName: String): Map<*, *>? {
        val targetObject = map[IronSource.AD_UNIT.INTERSTITIAL] ?: return null
        return FieldAccessor.getFieldValueAtDepth(targetObject, fieldName, 1, Map::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    fun findInterstitialObject(): Any? {
        val adObject = getAdNetworkParams().adObject ?: return null

        // Uses 10 when there is no Vungle interstitial config or it has no md value.
        val maxApiLevel = findVungleConfig()?.levelPlayAdapter?.md ?: 10
        val networkWrapper = ReflectionHelper.findByClassName(adObject, "Vungle", maxApiLevel) ?: return null
        val adUnitAdapters = FieldAccessor.getFieldValue(networkWrapper.getObject(), "mAdUnitAdapters", Map::class.java) ?: return null

        // The placement-to-ad map is preferred. If it is missing or empty, the listener map is
        // used instead, so registry may hold listener objects rather than ads. If the placement id
        // is absent, the raw ad object is returned.
        registry = (findNestedMap(adUnitAdapters, "mPlacementToInterstitialAd")?.takeIf { it.isNotEmpty() }
            ?: findNestedMap(adUnitAdapters, "mInterstitialPlacementToListenerMap")) as Map<String, Any>?

        return registry?.get(getAdNetworkParams().mediatorExtraData.placementId) ?: getAdNetworkParams().adObject
    }

    override fun resolveExtraObject(): Void? {
        return null
    }
}
