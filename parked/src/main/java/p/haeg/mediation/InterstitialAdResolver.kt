/*
 * Resolves the underlying interstitial ad object for an AdNetworkParams, choosing a strategy by
 * the params' SDK. LevelPlay and IronSource ads are checked for bidding server data, and several
 * mediators are searched for a Moloco FullscreenAd. Every other SDK passes the raw object through.
 * Some paths write bidding readiness and data back onto the shared params, so callers should read
 * those after resolveAdObject(). createAdapter hands the same params to
 * InterstitialAdapterFactory.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.moloco.sdk.publisher.FullscreenAd

internal class InterstitialAdResolver(private val adNetworkParams: AdNetworkParams) :
    BaseAdNetwork() {
    override fun getAdNetworkParams() = adNetworkParams

    override fun getNullAdObject(): Void? = null

    override fun createAdapter(): AdAdapter {
        return InterstitialAdapterFactory().createAdapter(adNetworkParams)
    }

    override fun resolveAdObject(): Any? {
        // Example: sdk MAX goes to the Moloco search, while an unlisted SDK such as FACEBOOK gets
        // the raw ad object unchanged.
        return when (adNetworkParams.info.sdk) {
            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> getLevelPlayAd()
            AdSdk.ADMOB,
            AdSdk.GAM,
            AdSdk.ADMOST,
            AdSdk.MAX,
            AdSdk.GRAVITE ->
                getMolocoInterstitialAd()

            else -> adNetworkParams.getAdObject()
        }
    }

    private fun getLevelPlayAd(): Any? {
        // A LevelPlay interstitial takes the bidding path, which returns null and only updates
        // bidding state; any other ad takes the AdData path, which returns the raw ad object.
        return if (AdInfoBridge.isLevelPlayInterstitial(adNetworkParams.getAdObject())) {
            getIronSourceBiddingAd()
        } else {
            getLevelPlayAdData()
        }
    }

    private fun getMolocoInterstitialAd(): Any? {
        // Without the Moloco class the result is null rather than the raw object, unlike the case
        // where the search below finds nothing.
        if (!ClassUtils.isClassAvailable("com.moloco.sdk.publisher.FullscreenAd")) {
            return null
        }
        val adFormatConfig =
            AdManager.getDefaultInstance().getAdapter(
                AdSdk.MOLOCO,
                AdFormat.INTERSTITIAL
            ) as? MolocoInterstitialConfig

        // md is 0 when no MolocoInterstitialConfig is registered; if no FullscreenAd is found, the
        // raw ad object is returned.
        return ReflectionHelper.findObject(
            AdObjectType.MOLOCO_INTERSTITIAL_OBJECT,
            FullscreenAd::class.java,
            adNetworkParams.getAdObject(),
            md = adFormatConfig?.objConfig?.md ?: 0,
        ) ?: adNetworkParams.getAdObject()
    }

    private fun getIronSourceBiddingAd(): Any? {
        return AppUtils.runCatchingOrNull {
            val serverData =
                AdInfoBridge.findServerData(adNetworkParams.getAdObject()) { isCorrectAdData(it) }
            // A miss resets both bidding fields, so state from an earlier match does not persist.
            if (serverData != null) {
                adNetworkParams.setBiddingReady(true)
                adNetworkParams.setBiddingData(serverData)
            } else {
                adNetworkParams.setBiddingReady(false)
                adNetworkParams.setBiddingData(null)
            }
            null
        }
    }

    private fun getLevelPlayAdData(): Any? {
        // Without the AdData class the raw object is returned and bidding state is left as it was.
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return adNetworkParams.getAdObject()
        }
        // This searches the LevelPlay SDK instance, not the ad object, for an AdData.
        val adData = ReflectionHelper.findObject(
            AdObjectType.MOLOCO_INTERSTITIAL_LEVELPLAY_OBJECT,
            AdData::class.java,
            LevelPlayInstanceProvider.getDefault().getSdkInstance(),
            3
        ) as? AdData
        // Unlike the bidding path, a missing server data value resets nothing here; the raw ad
        // object is returned either way.
        if (adData?.serverData != null) {
            adNetworkParams.setBiddingReady(true)
            adNetworkParams.setBiddingData(adData.serverData)
        }
        return adNetworkParams.getAdObject()
    }

    /**
     * Serves as the predicate findServerData uses to pick the AdData belonging to this ad.
     */
    fun isCorrectAdData(identificationData: Any?): Boolean {
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return false
        }

        val adData = identificationData as? AdData ?: return false

        val auctionId: String = adNetworkParams.getInfo().extras?.optString("auctionId") ?: ""
        val adInstanceId: String? = adData.configuration?.get("adUnitId") as? String
        val serverData: String? = adData.serverData

        // The AdData matches when its configured adUnitId equals the params' zoneId or adUnitId,
        // or when a non-empty auctionId from extras appears inside serverData. Example: auctionId
        // "a1" and serverData "x-a1-y" match. A missing auctionId becomes "", which never matches
        // through the auction clause.
        return adInstanceId == adNetworkParams.getInfo().zoneId || adInstanceId == adNetworkParams.getInfo().adUnitId ||
                (auctionId.isNotEmpty() && serverData?.contains(auctionId) == true)
    }

}
