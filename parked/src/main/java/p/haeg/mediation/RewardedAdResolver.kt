/*
 * Resolves the underlying rewarded ad object for an AdNetworkParams, choosing a lookup by SDK.
 * IronSource and LevelPlay go through a bidding lookup, a Unity adapter search or an adapter-chain
 * walk. MAX searches for a Google RewardedAd using the GAM rewarded config, and MESON searches for
 * a RewardedAd instance. Other SDKs pass the raw object through. Most lookups read another SDK's
 * private fields and maps by reflection, and each first checks that the needed class is available,
 * returning null when it is absent. Bidding results come from a RewardedBiddingCall that receives
 * this resolver.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.rewarded.RewardedAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper
import com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

internal class RewardedAdResolver(private val adNetworkParams: AdNetworkParams) : BaseAdNetwork() {
    override fun getAdNetworkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun getNullAdObject(): Void? = null

    override fun createAdapter(): AdNetworkState {
        return AdNetworkState(adNetworkParams)
    }

    override fun resolveAdObject(): Any? {
        return when (adNetworkParams.info.sdk) {
            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> getIronSourceAd()
            AdSdk.MAX -> getGamRewardedAd()
            AdSdk.MESON -> getRewardedAd()
            else -> adNetworkParams.getAdObject()
        }
    }

    private fun getGamRewardedAd(): Any? {
        if (!ClassUtils.isClassAvailable("com.google.android.gms.ads.rewarded.RewardedAd")) {
            return null
        }
        // The md argument comes from the GAM rewarded config's details and is null when details is
        // null.
        return ReflectionHelper.findObject(
            AdObjectType.GAM_REWARDED_OBJECT,
            RewardedAd::class.java,
            adNetworkParams.getAdObject(),
            (AdManager.getDefaultInstance()
                .getAdapter(AdSdk.GAM, AdFormat.REWARDED) as GamRewardedConfig).details?.md,
        )
    }

    private fun getRewardedAd(): Any? {
        if (!ClassUtils.isClassAvailable("com.google.android.gms.ads.rewarded.RewardedAd")) {
            return null
        }
        // Looks for the same class as the MAX path, but by instance search on the ad object
        // without any config.
        return ReflectionHelper.findInstance(
            RewardedAd::class.java,
            adNetworkParams.getAdObject(),
            3
        )
    }

    private fun getIronSourceAd(): Any? {
        return if (adNetworkParams.isBiddingEnabled) {
            // With bidding enabled, a bidding request is only made while adState reports not
            // loaded (a null adState skips it). Its result is discarded, and the Unity adapter
            // lookup supplies the return value.
            if (adNetworkParams.adState?.isLoaded == false) {
                if (AdInfoBridge.isLevelPlayRewarded(adNetworkParams.getAdObject())) {
                    requestBidding(searchObject(bidData = adNetworkParams.getAdObject()) {
                        isCorrectAdData(it)
                    })
                }
            }
            getUnityRewardedAd()
        } else {
            // With bidding disabled, a LevelPlay rewarded ad returns the bidding call's result;
            // anything else is resolved for GAM and then walked through the AdMob adapter chain.
            if (AdInfoBridge.isLevelPlayRewarded(adNetworkParams.getAdObject())) {
                requestBidding(
                    searchObject(bidData = adNetworkParams.getAdObject()) { isCorrectAdData(it) }
                )
            } else {
                getAdFromAdapter(
                    AdInfoBridge.resolveAdObject(
                        adNetworkParams.getAdObject(),
                        AdSdk.GAM
                    )
                )

            }

        }
    }

    /**
     * Applies the same test as the interstitial resolver, except that the instance id is read from
     * the configuration's zoneId entry.
     */
    fun isCorrectAdData(identificationData: Any?): Boolean {
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return false
        }

        val adData = identificationData as? AdData ?: return false

        val auctionId: String = adNetworkParams.getInfo().extras?.optString("auctionId") ?: ""
        val adInstanceId: String? = adData.configuration?.get("zoneId") as? String
        val serverData: String? = adData.serverData

        return adInstanceId == adNetworkParams.getInfo().zoneId || adInstanceId == adNetworkParams.getInfo().adUnitId ||
                (auctionId.isNotEmpty() && serverData?.contains(auctionId) == true)
    }

    private fun getUnityRewardedAd(): Any? {
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) {
            return null
        }

        // Without an ad id there is nothing to match keys against, so the result is null.
        val instanceId =
            AdInfoBridge.toLevelPlayAdInfo(adNetworkParams.getAdObject())
                ?.adId ?: return null

        // Locates a field holding instanceId in the cached adapter structure and reads its parent
        // as a map. The first entry whose key contains both instanceId and
        // "rewardedVideo-UnityAds" is used. Example: with instanceId "42", the key
        // "rewardedVideo-UnityAds-42" matches.
        return GenericFinder.findField(
            AdInfoBridge.resolveCachedAdapter(),
            instanceId,
            0
        )?.parent
            ?.let { holder ->
                val adapterWrapper = (holder as Map<*, *>)
                    .filterKeys { k ->
                        k.toString().run {
                            contains(instanceId) &&
                                    contains("rewardedVideo-UnityAds")
                        }
                    }
                    .values
                    .firstOrNull() as? AdapterBaseWrapper ?: return@let null
                // The wrapper's adapter interface is passed through unwrapWeakReference before
                // being returned.
                AdInfoBridge.unwrapWeakReference(adapterWrapper.adapterBaseInterface)
            }
    }

    private fun requestBidding(biddingData: Any?): Any? {
        // Any exception thrown by the bidding call yields null.
        return AppUtils.runCatchingOrNull(
            RewardedBiddingCall(biddingData, this)
        )
    }

    private fun getAdFromAdapter(ad: Any?): Any? {
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter")) {
            return null
        }
        // The chain runs from the ad to the AdMob bridge's rewarded-video adapter, then to its
        // first listener, a BaseAdAdapter inside that listener and that adapter's own
        // rewarded-video adapter. Any missing link returns null.
        val adapter = getRewardedVideoAdapter(ad) ?: return null
        val rewardedVideoAdapter = getAdFromListener(adapter)
        val adAdapter =
            ReflectionHelper.findInstance(BaseAdAdapter::class.java, rewardedVideoAdapter, 0)
                ?: return null
        val instanceAdapter = getRewardedVideoAdapter(adAdapter) ?: return null

        // Only the first value of mAdUnitIdToAd is taken, so with several ad units the result
        // depends on the map's iteration order.
        return ReflectionUtils3.getFieldValue(instanceAdapter, "mAdUnitIdToAd", 0, Map::class.java)
            ?.run {
                (this as Map<*, *>).values.firstOrNull()
            }
    }

    private fun getRewardedVideoAdapter(ad: Any?): Any? {
        return ad?.let { adData ->
            val adNetworkBridge = ReflectionHelper.findByName(adData, "AdMob", 0)
            adNetworkBridge?.let {
                val adUnitAdaptersMap = ReflectionUtils3.getDeclaredFieldValue(
                    adNetworkBridge.`object`, "mAdUnitAdapters", Map::class.java
                ) as? Map<*, *>
                adUnitAdaptersMap?.get(IronSource.AD_UNIT.REWARDED_VIDEO)
            }
        }
    }

    private fun getAdFromListener(adapter: Any?): Any? {
        return ReflectionUtils3.getFieldValue(
            adapter,
            "mAdUnitIdToListener",
            2,
            Map::class.java
        )?.run {
            val mapValues = (this as Map<*, *>).values
            val valueElement = mapValues.firstOrNull()
            // Only the first listener is considered, and it is passed through unwrapWeakReference.
            valueElement?.let { AdInfoBridge.unwrapWeakReference(it) }
        }
    }

}
