/*
 * Finds the interstitial ad object behind a mediation callback, choosing a lookup by mediation
 * SDK. For ADMOB, GAM and MAX it asks AdFactory to extract the ad. For IronSource and LevelPlay it
 * follows reflection down to BidMachine's interstitial and stores it in the shared ad registry
 * under the ad unit id. Any other SDK gets the raw ad object.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.IronSource
import io.bidmachine.BidMachineAd

class InterstitialAdFinder(private val adNetworkParams: AdNetworkParams) : BaseAdNetwork() {

    override fun getNetworkParams(): AdNetworkParams = adNetworkParams

    override fun getAdData(): Nothing? {
        return null
    }

    override fun createAdapter(): AdAdapter {
        return InterstitialAdapter3().create(adNetworkParams)
    }

    override fun getAdObject(): Any? {
        return when (adNetworkParams.mediatorExtraData.mediationSdk) {
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.MAX -> {
                AdFactory.extractAd(AdFormat.INTERSTITIAL, getNetworkParams().adObject)
            }

            AdSdk.IRONSOURCE,
            AdSdk.LEVELPLAY,
            -> {
                findBidMachineAd()
            }

            else -> getNetworkParams().adObject
        }
    }

    /**
     * Search depth comes from the BidMachine interstitial config's levelPlayAdapter and defaults
     * to 10. The result is null when there is no ad object, no BidMachine match or no interstitial
     * entry in mAdUnitAdapters. Only when that entry exists but yields no BidMachineAd does it
     * fall back to the raw ad object.
     */
    private fun findBidMachineAd(): Any? {
        return adNetworkParams.adObject?.let { ad ->
            val maxDepth = getConfig()?.levelPlayAdapter?.md ?: 10
            ReflectionUtils.findByNetworkName(ad, "BidMachine", maxDepth)?.let { bmLevelPlay ->
                FieldReader.readField(bmLevelPlay.owner, "mAdUnitAdapters", Map::class.java)
                    ?.get(IronSource.AD_UNIT.INTERSTITIAL)
                    ?.let {
                        val bmAd = FieldReader.readFieldAtDepth(it, "mInterstitialAd", 0, BidMachineAd::class.java)
                        bmAd?.also { found ->
                            adNetworkParams.mediatorExtraData.adUnitId?.let { adUnitId ->
                                BaseAdNetwork.adRegistry.storeAds(mutableMapOf(adUnitId to found))
                            }
                        } ?: run {
                            adNetworkParams.adObject
                        }
                    }
            }
        }
    }

    /**
     * Returns null when the stored config is not a BidMachineConfig.
     */
    fun getConfig(): BidMachineConfig? {
        return ConfigurationManager.getInstance()
            .getAdNetworkConfig(AdSdk.BID_MACHINE, AdFormat.INTERSTITIAL) as? BidMachineConfig
    }
}
