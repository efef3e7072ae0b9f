/*
 * Finds the rewarded ad object behind a mediation callback, picking a reflection path by mediation
 * SDK. IronSource and LevelPlay go through findIronSourceAd. In bidding mode that looks for the
 * LevelPlay UnityAds adapter keyed by the ad id; otherwise it digs an AdMob adapter's ad out of
 * nested mAdUnitAdapters and mAdUnitIdToAd maps. ADMOST, GRAVITE and MAX search the ad object for
 * an AdMob RewardedAd, and other SDKs get the raw ad object. The reflective lookups first check
 * that the third-party class they need is present and return null if it is not.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.rewarded.RewardedAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class RewardedAdFinder(private val adNetworkParams: AdNetworkParams) : BaseAdNetwork() {

    override fun getNetworkParams(): AdNetworkParams = adNetworkParams

    override fun getAdData(): Nothing? {
        return null
    }

    override fun createAdapter(): AdAdapter {
        return RewardedAdapter2().create(getNetworkParams())
    }

    override fun getAdObject(): Any? {
        var ad: Any? = null
        when (getNetworkParams().mediatorExtraData.mediationSdk) {
            AdSdk.IRONSOURCE -> {
                ad = findIronSourceAd()
            }

            AdSdk.LEVELPLAY -> {
                ad = findIronSourceAd()
            }

            AdSdk.ADMOST, AdSdk.GRAVITE, AdSdk.MAX -> {
                ad = findAdMobAd()
            }

            else -> {
                ad = getNetworkParams().adObject
            }
        }

        return ad
    }

    /**
     * Searches at depth 0 for an AdMob network entry and returns the REWARDED_VIDEO value from its
     * owner's mAdUnitAdapters map; a miss at any step gives null.
     */
    private fun findRewardedAdapter(ad: Any?): Any? {
        if (ad != null) {
            val found = ReflectionUtils.findByNetworkName(ad, "AdMob", 0)
            if (found != null) {
                val adapters = FieldReader.readField(found.owner, "mAdUnitAdapters", Map::class.java)
                if (adapters != null) {
                    return adapters[IronSource.AD_UNIT.REWARDED_VIDEO]
                }
            }
        }
        return null
    }

    /**
     * The ad id comes from LevelPlay ad info. An adapter counts only when its key contains both
     * that id and rewardedVideo-UnityAds and LevelPlayHelper accepts its value; the first match is
     * unwrapped. For example, a key holding the id with rewardedVideo-AdMob is skipped.
     */
    private fun findLevelPlayAd(): Any? {
        if (!ClassAvailability.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) {
            return null
        }
        val adId = LevelPlayHelper.adInfo(getNetworkParams().adObject)?.adId ?: return null
        var ad: Any? = null
        ReflectionSearch.findContaining(LevelPlayHelper.adapterRegistry(), adId, 0)?.value?.let { adapters ->
            // Picks the UnityAds rewarded adapter registered under this ad id
            val entry = (adapters as Map<*, *>).asSequence()
                .filter { candidate ->
                    candidate.key.toString().contains(adId) &&
                        candidate.key.toString().contains("rewardedVideo-UnityAds") &&
                        LevelPlayHelper.isValidAdapter(candidate.value)
                }
                .toList()
                .firstOrNull()
            ad = LevelPlayHelper.unwrapAdapter(entry?.value)
        }
        return ad
    }

    /**
     * Bidding ads resolve through findLevelPlayAd, while non-bidding ads start from the AdMob
     * adapter that LevelPlayHelper finds in the ad object.
     */
    private fun findIronSourceAd(): Any? {
        return if (getNetworkParams().isBidding) {
            if (getNetworkParams().biddingState?.isCompleted == false) {
                if (LevelPlayHelper.hasBiddingData(getNetworkParams().adObject)) {
                    getBiddingAd(LevelPlayHelper.findBiddingData(getNetworkParams().adObject, ::isCorrectAdData))
                }
            }
            findLevelPlayAd()
        } else {
            findAdapterAd(LevelPlayHelper.findAdapter(getNetworkParams().adObject, AdSdk.ADMOB))
        }
    }

    /**
     * The config is cast with as, so a stored config of another type throws ClassCastException
     * here; a null md is passed on unchanged as the depth.
     */
    private fun findAdMobAd(): Any? {
        if (ClassAvailability.isClassAvailable("com.google.android.gms.ads.rewarded.RewardedAd")) {
            val k1Config = ConfigurationManager.getInstance()
                .getAdNetworkConfig(AdSdk.ADMOB, AdFormat.REWARDED) as AdMobRewardedConfig
            val ad = getNetworkParams().adObject
            val maxDepth = k1Config.adNetworksDetails?.md
            return ReflectionUtils.findAdObject(AdObjectType.ADMOB_REWARDED_OBJECT, RewardedAd::class.java, ad, maxDepth)
        }
        return null
    }

    /**
     * There are two hops. The first finds the rewarded adapter of ad. The second takes the ad
     * derived from its listener, finds the BaseAdAdapter at depth 0 and gets that adapter's
     * rewarded adapter. The first value of that adapter's mAdUnitIdToAd map is returned, and any
     * null step gives null.
     */
    private fun findAdapterAd(ad: Any?): Any? {
        if (!ClassAvailability.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter")) {
            return null
        }
        var result: Any? = null
        val rewardedAdapter = findRewardedAdapter(ad)
        if (rewardedAdapter != null) {
            val wrapper = findRewardedAdapter(
                ReflectionUtils.findInstance(BaseAdAdapter::class.java, findAdFromListener(rewardedAdapter), 0)
            )
            if (wrapper != null) {
                result = FieldReader.readFieldAtDepth(wrapper, "mAdUnitIdToAd", 0, Map::class.java)
                    ?.values
                    ?.firstOrNull()
            }
        }
        return result
    }

    /**
     * Reads mAdUnitIdToListener at depth 2 and turns its first listener into an ad through
     * LevelPlayHelper.
     */
    private fun findAdFromListener(adapter: Any?): Any? {
        return FieldReader.readFieldAtDepth(adapter, "mAdUnitIdToListener", 2, Map::class.java)
            ?.values
            ?.firstOrNull()
            ?.let { LevelPlayHelper.adFromListener(it) }
    }

    /**
     * Runs findAdapterAd on the given bidding data through SafeExecutor.execute.
     */
    fun getBiddingAd(biddingData: Any?): Any? {
        return SafeExecutor.execute { findAdapterAd(biddingData) }
    }

    /**
     * Passed as the match predicate to findBiddingData. It accepts AdData when its zoneId equals
     * the ad unit id or the alternate ad unit id, or when its server data contains the auctionId
     * read from the extra JSON. A missing extraJson or auctionId leaves only the zoneId check able
     * to pass.
     */
    private fun isCorrectAdData(identificationData: Any?): Boolean {
        if (!ClassAvailability.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return false
        }

        val adData: AdData? = identificationData as? AdData ?: return false
        val auctionId = (getNetworkParams().mediatorExtraData.extraJson?.optString("auctionId")).orEmpty()

        // Safely cast configuration details
        val config = adData?.getConfiguration()
        val configurationId = config?.get("zoneId") as? String


        val adDataString = adData?.getServerData() // Can be null

        // Individual Checks
        val isConfigurationValid =
            (configurationId == getNetworkParams().mediatorExtraData.adUnitId ||
                configurationId == getNetworkParams().mediatorExtraData.alternateAdUnitId)
        // The isNotEmpty guard matters because every string contains the empty string; without it,
        // any non-null server data would match.
        val isAuctionMatch =
            auctionId.isNotEmpty() && (adDataString?.contains(auctionId) ?: false)

        // Validate: any one valid check is enough
        return isConfigurationValid || isAuctionMatch
    }
}
