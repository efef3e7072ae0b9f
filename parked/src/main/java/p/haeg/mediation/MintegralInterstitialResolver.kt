/*
 * Finds the Mintegral interstitial object behind the mediation SDK that served the ad.
 * resolveAdObject sends each AdSdk to one resolver, which checks that its target Mintegral class
 * is loadable and then searches from adNetworkParams.defaultAd with ReflectionHelper. Those
 * searches take md values from the MintegralInterstitialConfig in AdManager or fixed values. For
 * IRONSOURCE and LEVELPLAY the path may go through AdInfoBridge and then read handler maps from
 * the IronSource Mintegral adapter. Values taken from those maps are cached under the placement
 * key, and resolveMintegralAd checks that cache first.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.ads.mediation.mintegral.mediation.MintegralInterstitialAd
import com.ironsource.mediationsdk.AbstractAdapter
import com.mbrg.adapter.custom.interstitialvideoanativedapter.MBridgeCustomAdapterInterstitialVideoNative
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler

class MintegralInterstitialResolver(private val adNetworkParams: AdNetworkParams) :
    BaseAdNetwork() {

    override fun getAdNetworkParams() = adNetworkParams

    override fun resolveAdObject(): Any? =
        when (adNetworkParams.adFormatConfig.adSdk) {

            AdSdk.MAX,
            AdSdk.ADMOST,
            AdSdk.GRAVITE -> resolveGraviteAd()

            AdSdk.MESON -> resolveMesonAd()

            AdSdk.ADMOB,
            AdSdk.GAM -> resolveAdmobAd()

            AdSdk.IRONSOURCE,
            AdSdk.LEVELPLAY -> resolveLevelPlayAd()

            else -> adNetworkParams.defaultAd
        }


    override fun createNetworkAdapter(): MintegralAdObjectHolder {
        return MintegralAdObjectHolder(adNetworkParams)
    }

    /**
     * The custom adapter class is tried first, and the first loadable class decides the search;
     * each branch passes its own fixed md, not a config value.
     */
    fun resolveAdmobAd(): Any? {
        if (ClassUtils.isClassAvailable("com.mbrg.adapter.custom.interstitialvideoanativedapter.MBridgeCustomAdapterInterstitialVideoNative")) {
            return ReflectionHelper.find(
                AdObjectType.MINTEGRAL_ADMOB_INTERSTITIAL_OBJECT,
                MBridgeCustomAdapterInterstitialVideoNative::class.java,
                adNetworkParams.defaultAd,
                6
            )
        }
        if (ClassUtils.isClassAvailable("com.google.ads.mediation.mintegral.mediation.MintegralInterstitialAd")) {
            return ReflectionHelper.find(
                AdObjectType.MINTEGRAL_ADMOB_INTERSTITIAL_OBJECT,
                MintegralInterstitialAd::class.java,
                adNetworkParams.defaultAd,
                9
            )
        }
        return null
    }

    /**
     * getMintegralConfig uses a hard cast, so a missing or differently typed adapter throws here
     * instead of giving null.
     */
    fun resolveGraviteAd(): Any? {
        if (ClassUtils.isClassAvailable("com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler")) {
            return ReflectionHelper.find(
                AdObjectType.MINTEGRAL_INTERSTITIAL_VIDEO_HANDLER,
                MBInterstitialVideoHandler::class.java,
                adNetworkParams.defaultAd,
                getMintegralConfig().details.md
            )
        }
        return null
    }

    fun resolveMesonAd(): Any? {
        if (ClassUtils.isClassAvailable("com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler")) {
            // Searches by class alone, with no AdObjectType, unlike the other resolvers here.
            return ReflectionHelper.findByClass(
                MBBidInterstitialVideoHandler::class.java,
                adNetworkParams.defaultAd,
                3
            )
        }
        return null
    }

    /**
     * On a supported version the mediated Mintegral ad is extracted and then resolved. A LevelPlay
     * interstitial yields its CampaignEx, and any other ad is resolved from defaultAd directly.
     */
    fun resolveLevelPlayAd(): Any? {
        return if (AdInfoBridge.isSupportedVersion()) {
            resolveMintegralAd(AdInfoBridge.getMediatedAd(adNetworkParams.defaultAd, AdSdk.MINTEGRAL))
        } else if (AdInfoBridge.isLevelPlayInterstitial(adNetworkParams.defaultAd)) {
            resolveLevelPlayCampaign()
        } else {
            resolveMintegralAd(adNetworkParams.defaultAd)
        }
    }

    fun getMintegralConfig(): MintegralInterstitialConfig {
        return AdManager.getDefaultInstance()
            .getAdapter(AdSdk.MINTEGRAL, AdFormat.INTERSTITIAL) as MintegralInterstitialConfig
    }


    fun resolveLevelPlayCampaign(): CampaignEx? {
        if (!ClassUtils.isClassAvailable("com.mbridge.msdk.foundation.entity.CampaignEx")) return null
        return ReflectionHelper.find(
            AdObjectType.MINTEGRAL_INTERSTITIAL_LEVELPLAY_OBJECT,
            CampaignEx::class.java,
            adNetworkParams.defaultAd,
            getMintegralConfig().levelPlayDetails?.md ?: 14
        )
    }

    /**
     * Returns the input ad unchanged when either class is missing, but null when ad is null or no
     * Mintegral adapter is found under it.
     */
    fun resolveMintegralAd(ad: Any?): Any? {
        cache.getMappings()?.get(adNetworkParams.adFormatConfig.placementKey)?.let { return it }
        if (!ClassUtils.isClassAvailable("com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler") || !ClassUtils.isClassAvailable(
                "com.ironsource.mediationsdk.AbstractAdapter"
            )
        ) return ad

        var dataOfAd: Any? = null
        if (ad != null) {
            ReflectionHelper.findAdapter(
                ad, "Mintegral", 4
            )?.let { reflectionResult ->
                ReflectionUtils3.getFieldWithDepth(
                    reflectionResult.getObject(),
                    "mInterstitialPlacementIdToHandler",
                    4,
                    Map::class.java
                ).let { dataMap ->
                    if (dataMap == null) {
                        // With no interstitial handler map at all, the rewarded-video smash
                        // listener map is used instead.
                        return resolveRewardedSmash(reflectionResult)
                    }
                    if (dataMap.isNotEmpty()) {
                        // Takes the map's first value, not the entry for placementKey, and
                        // firstValueFromMap caches it under that key.
                        dataOfAd = firstValueFromMap(dataMap)
                    }
                    if (dataOfAd === null) {
                        dataOfAd = resolveRewardedSmash(reflectionResult)
                    }
                    if (dataOfAd === null) {
                        return resolveRewardedSmash(reflectionResult)
                    }
                }
            }
        }
        return dataOfAd
    }

    override fun getNullAdObject() = null

    /**
     * Example: map {p1 → h1, p2 → h2} with placementKey p9 caches {p9 → h1} and returns h1, first
     * by the map's iteration order. An empty map or a null placementKey returns defaultAd and
     * caches nothing.
     */
    fun firstValueFromMap(dataMap: Map<*, *>): Any? {
        dataMap.values.firstOrNull()?.let { dataOfAd ->
            adNetworkParams.adFormatConfig.placementKey?.let { pid ->
                cache.setMappings(mutableMapOf(pid to dataOfAd))
                return dataOfAd
            }
        }
        return adNetworkParams.defaultAd
    }

    /**
     * Null only when the adapter lacks this map; otherwise firstValueFromMap yields a value or
     * defaultAd.
     */
    fun resolveRewardedSmash(reflectionResult: ReflectionResult<AbstractAdapter>): Any? =
        ReflectionUtils3.getFieldWithDepth(
            reflectionResult.getObject(),
            "mRewardedVideoPlacementIdToSmashListener",
            0,
            Map::class.java
        )?.let { firstValueFromMap(it) }


}
