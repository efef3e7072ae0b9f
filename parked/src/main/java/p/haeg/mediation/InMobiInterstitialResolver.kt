/*
 * Finds the live InMobi interstitial object behind whichever mediation SDK served the ad, starting
 * from adNetworkParams.defaultAd. resolveAdObject picks a strategy by the configured AdSdk: a type
 * check plus ReflectionHelper.find, a two-hop search through an InterstitialAdEventListener, or a
 * walk through the IronSource adapter's placement maps. The md values for these searches come from
 * the InMobi interstitial config registered in AdManager. Placement maps read from IronSource are
 * stored in the inherited cache, which findIronSourceInterstitial checks before doing any
 * reflection.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.ironsource.mediationsdk.IronSource

class InMobiInterstitialResolver(private val adNetworkParams: AdNetworkParams) :
    BaseAdNetwork() {

    override fun getAdNetworkParams() = adNetworkParams


    override fun resolveAdObject(): Any? {
        val sdk = adNetworkParams.adFormatConfig.adSdk
        return when (sdk) {
            // An AdSdk not listed below gets defaultAd back unchanged, with no search.
            AdSdk.MAX -> resolveInMobiMaxInterstitial()
            AdSdk.MESON,
            AdSdk.ADMOST,
            AdSdk.GRAVITE -> resolveInMobiInterstitial()

            AdSdk.ADMOB,
            AdSdk.GAM -> resolveInMobiListener()

            AdSdk.IRONSOURCE -> findIronSourceInterstitial()

            else -> adNetworkParams.defaultAd
        }
    }

    /**
     * The as? cast gives null when no INMOBI interstitial adapter is registered or it has another
     * type, and callers then pass 0 as md.
     */
    fun getMiddleConfig(): AdMobInterstitialConfig? {
        return AdManager.getDefaultInstance()
            .getAdapter(AdSdk.INMOBI, AdFormat.INTERSTITIAL) as? AdMobInterstitialConfig
    }

    /**
     * Returns null when defaultAd is null, no InMobi adapter is found under it, it has no
     * mAdUnitAdapters map, or that map has no INTERSTITIAL entry.
     */
    fun findIronSourceInterstitial(): Any? {
        // Check if we have a cached value
        cache.getMappings()?.get(adNetworkParams.adFormatConfig.placementKey)?.let { return it }

        // Find IronSource adapter
        val ironSourceAdapter = adNetworkParams.defaultAd?.let {
            ReflectionHelper.findAdapter(it, "InMobi", 4)
        } ?: return null

        // Resolve map of ad unit adapters
        val adUnitAdapters = ReflectionUtils3.getField(
            ironSourceAdapter.getObject(),
            "mAdUnitAdapters",
            Map::class.java
        ) ?: return null

        // Get interstitial adapter
        val interstitialAdapter = adUnitAdapters[IronSource.AD_UNIT.INTERSTITIAL]
            ?: return null

        // Fetch inmobi interstitial objects from various maps
        ReflectionUtils3.getFieldWithDepth(interstitialAdapter, "placementToInterstitialAd", 2, Map::class.java)
            ?.takeIf { it.isNotEmpty() }
            ?.let { getMappedValue(it) }
            ?.let { return it }

        // Reached only when placementToInterstitialAd is missing or empty: getMappedValue falls
        // back to defaultAd, so a non-empty first map always returns, even without the placement
        // key.
        val inmobiObject =
            ReflectionUtils3.getFieldWithDepth(interstitialAdapter, "interstitialPlacementToListenerMap", 0, Map::class.java)
                ?.takeIf { it.isNotEmpty() }
                ?.let { getMappedValue(it) }

        return inmobiObject ?: adNetworkParams.defaultAd
    }

    fun resolveInMobiInterstitial(): Any? {
        if (!ClassUtils.isClassAvailable("com.inmobi.ads.InMobiInterstitial")) return null
        // A defaultAd that already is an InMobiInterstitial needs no search and is returned as is.
        adNetworkParams.defaultAd.let {
            if (it is InMobiInterstitial) return adNetworkParams.defaultAd
        }
        return ReflectionHelper.find(
            AdObjectType.INMOBI_INTERSTITIAL_OBJECT,
            InMobiInterstitial::class.java,
            adNetworkParams.defaultAd,
            getMiddleConfig()?.getObjDetails()?.md ?: 0
        )
    }

    fun resolveInMobiListener(): Any? {
        // Both classes must be loadable because each search hop below names one of them.
        if (!ClassUtils.isClassAvailable("com.inmobi.ads.listeners.InterstitialAdEventListener") || !ClassUtils.isClassAvailable(
                "com.inmobi.ads.InMobiInterstitial"
            )
        ) return null
        adNetworkParams.defaultAd.let {
            if (it is InMobiInterstitial) return adNetworkParams.defaultAd
        }
        // Without this config neither hop has md values, so the search is abandoned.
        val middleConfig = getMiddleConfig() ?: return null
        val listener = ReflectionHelper.find(
            AdObjectType.INMOBI_INTERSTITIAL_MIDDLE_OBJECT,
            InterstitialAdEventListener::class.java,
            adNetworkParams.defaultAd,
            middleConfig.getMiddleDetails()?.md ?: 0
        )

        // Second hop: the interstitial is searched for inside the listener found above, not inside
        // defaultAd.
        return ReflectionHelper.find(
            AdObjectType.INMOBI_INTERSTITIAL_OBJECT,
            InMobiInterstitial::class.java,
            listener,
            middleConfig.getObjDetails()?.md ?: 0
        )
    }

    fun resolveInMobiMaxInterstitial(): Any? {
        // Called before the class check, so it runs even when InMobi is absent.
        AdNetworkSetup.setup(adNetworkParams)
        if (!ClassUtils.isClassAvailable("com.inmobi.ads.InMobiInterstitial")) return null
        adNetworkParams.defaultAd.let {
            if (it is InMobiInterstitial) return adNetworkParams.defaultAd
        }
        return ReflectionHelper.find(
            AdObjectType.INMOBI_INTERSTITIAL_OBJECT,
            InMobiInterstitial::class.java,
            adNetworkParams.defaultAd,
            getMiddleConfig()?.getObjDetails()?.md ?: 0
        )
    }

    override fun createNetworkAdapter(): AdAdapter {
        return AdapterObjectFactory().create(adNetworkParams)
    }

    override fun getNullAdObject() = null

    /**
     * The whole map is cached, not only the matched entry. Example: map {a → x} with placementKey
     * b caches {a → x} and returns defaultAd.
     */
    fun getMappedValue(dataMap: Map<*, *>): Any? {
        @Suppress("UNCHECKED_CAST")
        cache.setMappings(dataMap as Map<String, Any?>)
        return dataMap[adNetworkParams.adFormatConfig.placementKey]
            ?: adNetworkParams.defaultAd
    }

}
