/*
 * Resolves the concrete interstitial ad object behind a mediator's ad, choosing the lookup by
 * mediator SDK. MAX, ADMOST and GRAVITE search for a Google InterstitialAd, and MESON searches for
 * an AdManagerInterstitialAd. IRONSOURCE and LEVELPLAY walk the ironSource mediation adapter's
 * internal maps down to the AdMob ad. Maps found on that walk are kept in the shared
 * BaseAdNetwork.cachedAdMap keyed by instance id, and getCachedAd reads from it before any walk.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.ironsource.mediationsdk.IronSource.AD_UNIT
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class InterstitialAdapter2(override val adNetworkParams: AdNetworkParams) : BaseAdNetwork() {

    override fun resolveAd(): Any? {
        return when (adNetworkParams.mediatorExtraData.mediatorSdk) {
            AdSdk.MAX, AdSdk.ADMOST, AdSdk.GRAVITE -> getGamInterstitialObject()
            AdSdk.MESON -> getAdManagerAd()
            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> getIronSourceAd()
            else -> adNetworkParams.adObject
        }
    }

    override fun createAdNetworkWrapper(): AdNetworkWrapper {
        return AdNetworkWrapper(adNetworkParams)
    }

    override fun loadNothing(): Nothing? {
        return null
    }

    /**
     * For a LevelPlay bidding interstitial, searches the server data with isCorrectAdData.
     * Otherwise, when the instance id marks a bidding instance, it takes the server data directly.
     * Either result is walked by wrapBiddingData.
     */
    fun attachBiddingListener() {
        if (AdInfoBridge.isLevelPlayInterstitial(adNetworkParams.adObject) && AdInfoBridge.isBiddingInstance(
                adNetworkParams.adObject
            )
        ) {
            // A null ad state also skips the search, because only an explicit false passes.
            if (adNetworkParams.adState?.isCompleted == false) {
                wrapBiddingData(AdInfoBridge.searchServerData(adNetworkParams.adObject, ::isCorrectAdData))
            }
        } else if (AdInfoBridge.isBiddingInstanceId(
                adNetworkParams.adObject,
                adNetworkParams.mediatorExtraData.instanceId
            )
        ) {
            wrapBiddingData(AdInfoBridge.getAdServerData(adNetworkParams.adObject))
        }
    }

    /**
     * On supported versions the cached entry goes through AdInfoBridge.unwrapWeakReference, while
     * older versions return the stored value as is. The result is null when the cache or the entry
     * is missing.
     */
    fun getCachedAd(): Any? {
        return if (AdInfoBridge.isSupportedVersion()) {
            val ad = BaseAdNetwork.cachedAdMap?.get(adNetworkParams.mediatorExtraData.instanceId)
            AdInfoBridge.unwrapWeakReference(ad)
        } else {
            BaseAdNetwork.cachedAdMap?.get(adNetworkParams.mediatorExtraData.instanceId)
        }
    }


    fun getAdManagerAd(): Any? {
        return if (ClassUtils.isClassAvailable("com.google.android.gms.ads.admanager.AdManagerInterstitialAd")) {
            ReflectionHelper.findInstanceOf(
                AdManagerInterstitialAd::class.java,
                adNetworkParams.adObject,
                3
            )
        } else {
            null
        }
    }

    /**
     * On supported versions the ad object is first resolved for AdMob through AdInfoBridge. On
     * older versions bidding ads go through attachBiddingListener, and the rest are walked
     * directly.
     */
    fun getIronSourceAd(): Any? {
        return if (AdInfoBridge.isSupportedVersion()) {
            AdInfoBridge.resolveAdObject(adNetworkParams.adObject, AdSdk.ADMOB).findAdMobAd()
        } else if (adNetworkParams.isBidding) {
            attachBiddingListener()
        } else {
            adNetworkParams.adObject.findAdMobAd()
        }
    }

    fun getGamConfig(): GamAdapterConfig? {
        return AdManager.getDefaultInstance().getAdapter(AdSdk.GAM, AdFormat.INTERSTITIAL) as? GamAdapterConfig
    }

    /**
     * Unlike getAdManagerAd, a missing Google class returns the raw ad object rather than null.
     */
    fun getGamInterstitialObject(): Any? {
        return if (ClassUtils.isClassAvailable("com.google.android.gms.ads.interstitial.InterstitialAd")) {
            ReflectionHelper.findTypedInstance(
                AdObjectType.GAM_INTERSTITIAL_OBJECT,
                InterstitialAd::class.java,
                adNetworkParams.adObject,
                getGamConfig()?.adNetworksDetails?.getMd()
            )
        } else {
            adNetworkParams.adObject
        }
    }

    // Walks the ironSource mediation adapter by reflection down to the AdMob interstitial ad.
    fun Any?.findAdMobAd(): Any? {
        // A map cached by an earlier lookup short-circuits the reflective walk.
        var adMobAd = getCachedAd()
        if (adMobAd != null) {
            return adMobAd
        }
        var adUnitIdToAdMap: Map<*, *>? = null
        this.let { mediationAdapter ->
            mediationAdapter ?: return null
            val medAdapterAdMob: MediationAdapter? =
                ReflectionHelper.findMediationAdapter(mediationAdapter, "AdMob", 8)
            medAdapterAdMob?.let {
                val adUnitAdapters =
                    medAdapterAdMob.adapter.getFieldValue("mAdUnitAdapters", Map::class.java) as Map<*, *>?
                val adMobAdapter = adUnitAdapters?.get(AD_UNIT.INTERSTITIAL) ?: return@let
                adUnitIdToAdMap = adMobAdapter.getFieldValueAtDepth(
                    "mAdUnitIdToAd",
                    2,
                    Map::class.java
                ) as Map<*, *>?

                adUnitIdToAdMap?.let { adMap ->
                    if (adMap.isNotEmpty()) {
                        // A non-empty map becomes the cache and is read back, and a non-null
                        // result ends the walk. Otherwise the listener map is tried.
                        adMap.resolveFromCache()?.let { resolved -> return resolved }
                    }
                }

                adMobAd = findListenerAd(adMobAdapter)
            }
        }
        return adMobAd
    }

    /**
     * Falls back to the adapter's listener map, which goes through resolveFromCache the same way
     * as the ad map.
     */
    fun findListenerAd(adMobAdapter: Any?): Any? {
        val listenerClass =
            adMobAdapter.getFieldValueAtDepth(
                "mAdUnitIdToListener",
                2,
                Map::class.java
            ) as Map<*, *>?
        return listenerClass?.resolveFromCache()
    }

    fun wrapBiddingData(biddingData: Any?): Any? {
        return runCatchingOrNull {
            biddingData.findAdMobAd()
        }
    }

    // Stores the map in the shared cache and resolves the ad from it, falling back to the original ad object.
    fun Map<*, *>?.resolveFromCache(): Any? {
        // Overwrites the cache shared by all lookups. A null receiver clears it, and the cast does
        // not check key or value types.
        BaseAdNetwork.cachedAdMap = this as? Map<String, Any>
        val fallbackObject = getCachedAd()
        return fallbackObject ?: adNetworkParams.adObject
    }

    fun isCorrectAdData(identificationData: Any?): Boolean {
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return false
        }
        val adData = identificationData as? AdData ?: return false
        // A missing adInfoJson yields an empty auction id, which disables the server-data match
        // below.
        val auctionId = adNetworkParams.mediatorExtraData.adInfoJson?.optString("auctionId") ?: ""
        val zoneId = adData.configuration?.get("zoneId") as? String?
        val serverData = adData.serverData
        // Matches when the zone id equals the instance id or the ad unit id, or when the server
        // data contains the auction id. For example, auctionId "a1" matches serverData "x-a1-y".
        return zoneId == adNetworkParams.mediatorExtraData.instanceId || zoneId == adNetworkParams.mediatorExtraData.adUnitId ||
                (auctionId.isNotEmpty() && serverData?.contains(auctionId) == true)
    }
}
