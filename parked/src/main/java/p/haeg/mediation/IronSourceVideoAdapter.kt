/*
 * Resolves which object stands for a rewarded ad, depending on the mediation SDK. For LevelPlay
 * and ironSource bidding instances, it follows reflected fields from the cached adapter through
 * the Vungle mediation unit to a placement listener and records a bidding id. Several other SDKs
 * load a cached Vungle rewarded object, and any other SDK keeps adObject. isCorrectAdData is the
 * filter that searchServerData uses to pick the matching AdData.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.IronSource.AD_UNIT
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class IronSourceVideoAdapter(
    private val adNetworkParams: AdNetworkParams
) : BaseAdNetwork() {

    private fun isCorrectAdData(identificationData: Any?): Boolean {
        val classesFound = ClassUtils.isClassPresent("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")
        if (!classesFound) return false

        val ironsourceAdData = identificationData as? AdData ?: return false
        // Empty when there is no auction data, which turns off the server-data match below.
        val bid = adNetworkParams.adInfo.auctionData?.optString("auctionId") ?: ""
        val pid = ironsourceAdData.configuration?.get("PlacementId") as? String
        val server = ironsourceAdData.serverData
        // Matches on placement id, or when the auction id appears in serverData, e.g. bid "a1" in
        // "...a1...". The isNotEmpty guard is needed because every string contains "".
        return (pid == adNetworkParams.adInfo.placementId) || (bid.isNotEmpty()
                && server != null && server.contains(bid))
    }

    override fun resolveAdObject(): Any? = when (adNetworkParams.adInfo.adSdk) {
        AdSdk.LEVELPLAY,
        AdSdk.IRONSOURCE -> loadRewardedAdObject()

        AdSdk.MAX,
        AdSdk.GAM,
        AdSdk.ADMOB,
        AdSdk.ADMOST,
        AdSdk.GRAVITE ->
            CacheManager.loadCachedObject(
                adNetworkParams.adObject,
                AdFormat.REWARDED,
                AdObjectType.VUNGLE_REWARDED_OBJECT
            )

        else -> adNetworkParams.adObject
    }

    private fun loadRewardedAdObject(): Any? {
        if (AdInfoBridge.isBiddingInstance(adNetworkParams.adObject)) {
            adNetworkParams.bidding = true
            val vungleListeners = findVungleListener()
            // The listener's identifier is preferred, and adObject is searched only when that
            // gives null.
            adNetworkParams.biddingId =
                getAdIdentifier(vungleListeners) ?: getAdIdentifier(adNetworkParams.adObject)
            return vungleListeners
        }

        // For non-bidding ads bidding is cleared and no object is resolved.
        adNetworkParams.bidding = false
        return null
    }

    private fun findVungleListener(): Any? {
        val adapter = AdInfoBridge.resolveCachedAdapter() ?: return null
        val mediationUnit = ReflectionHelper.searchPath(adapter, "Vungle", 0)
        val adUnitAdapters = mediationUnit?.let {
            ReflectionUtils3.readField(
                it.any, "mAdUnitAdapters",
                Map::class.java
            )
        }

        val mediationObject = adUnitAdapters?.get(AD_UNIT.REWARDED_VIDEO)

        val placementIdToListener = mediationObject?.let {
            ReflectionUtils3.readFieldValue(
                it,
                "mPlacementIdToListener",
                Map::class.java
            )
        }

        // Only the first value is used, so with several placements the pick follows the map's
        // iteration order.
        val listener = placementIdToListener?.values?.firstOrNull()
        return listener?.let { AdInfoBridge.unwrapWeakReference(it) }
    }

    fun getAdIdentifier(ad: Any?): String? =
        AdInfoBridge.searchServerData(ad) { isCorrectAdData(it) }

    override fun getAdNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createRequest(): AdAdapter? = AdRequestBuilder().build(adNetworkParams)

    override fun getFallbackAd(): Void? = null
}
