/*
 * Resolves a Moloco rewarded ad object for whichever mediator served it, and builds its handler
 * with MolocoAdNetworkHandler. AdMob, GAM, MAX, AdMost and Gravite go through a reflective
 * FullscreenAd search. LevelPlay and IronSource go through the bidding ad-info path, and other
 * mediators get the params' ad object as is. The LevelPlay path changes adNetworkParams: it sets
 * ad availability and replaces the ad object before reading it back.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.moloco.sdk.publisher.FullscreenAd

internal class IronSourceRewardedAdNetwork(
    private val adNetworkParams: AdNetworkParams
) : BaseAdNetwork() {

    override fun getAdNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createAdHandler(): AdAdapter = MolocoAdNetworkHandler().createAdapter(adNetworkParams)

    override fun getAdObject(): Any? =
        when (adNetworkParams.mediatorExtraData().mediatorSdk()) {
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.MAX, AdSdk.ADMOST, AdSdk.GRAVITE -> {
                getMolocoAd()
            }

            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> {
                getLevelPlayAd()
            }

            else -> adNetworkParams.adObject()
        }

    override fun getNoAdView() = null

    fun getLevelPlayAd(): Any? {
        // Only a bidding instance is searched. Otherwise the ad is marked unavailable and null is
        // returned.
        val hasBidInstances = AdInfoBridge.isBiddingInstance(adNetworkParams.adObject())

        return if (hasBidInstances) {
            adNetworkParams.setAdAvailable(true)
            // The order matters here. The ad object is replaced with the server data that
            // isCorrectAdData accepts, so getLevelPlayAdFromInfo reads the replaced object, not
            // the original one.
            adNetworkParams.setAdObject(
                AdInfoBridge.searchServerData(adNetworkParams.adObject(), this::isCorrectAdData)
            )
            getLevelPlayAdFromInfo()

        } else {
            adNetworkParams.setAdAvailable(false)
            null
        }
    }

    /**
     * Takes the ad id from the ad info and finds where that id sits in the cached adapter. It then
     * scans the map that contains it for the first key holding both the id and
     * "rewardedVideo-Moloco" whose value loaded successfully. A miss at any step gives null.
     */
    fun getLevelPlayAdFromInfo(): Any? =
        AdInfoBridge.toLevelPlayAdInfo(adNetworkParams.adObject())?.adId?.let { adId ->
            GenericFinder.findValue(AdInfoBridge.resolveCachedAdapter(), adId, 0)?.parent?.let { map ->
                val entry = (map as Map<*, *>).asSequence().filter { (key, value) ->
                    key.toString().run {
                        contains(adId) &&
                                contains("rewardedVideo-Moloco") &&
                                AdInfoBridge.isLoadedSuccessfully(value)
                    }
                }.toList().firstOrNull()
                entry?.let { AdInfoBridge.getAdapterInterface(it) }
            }
        }

    fun getMolocoAd(): Any? {
        // Without the Moloco class no search runs. A missing Moloco config uses 0 as the lookup
        // value, and a failed search returns the original ad object.
        if (!ClassAvailability.isAvailable("com.moloco.sdk.publisher.FullscreenAd")) return null
        val molocoAdapter =
            AdManager.getDefaultInstance().getAdapter(AdSdk.MOLOCO, AdFormat.REWARDED)
                    as? MolocoRewardedConfig
        return ObjectFinder.newInstance(
            AdObjectType.MOLOCO_REWARDED_OBJECT,
            FullscreenAd::class.java, adNetworkParams.adObject(),
            molocoAdapter?.configDetails()?.getMd() ?: 0
        ) ?: adNetworkParams.adObject()
    }

    /**
     * Matches when the AdData configuration's adUnitId equals the mediator's ad unit id. It also
     * matches when a non-empty auctionId appears in the server data: auctionId "a1" matches
     * serverData "x-a1". A missing JSON gives an empty auctionId, so only the ad unit check
     * applies.
     */
    fun isCorrectAdData(identificationData: Any?): Boolean {
        if (!ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) return false
        val instance = identificationData as? AdData ?: return false
        val auctionId = adNetworkParams.mediatorExtraData().mediatorJson()?.optString("auctionId") ?: ""
        return (instance.configuration?.get("adUnitId") as? String) == adNetworkParams.mediatorExtraData().adUnitId() ||
                auctionId.isNotEmpty() && instance.serverData?.contains(auctionId) == true
    }
}
