/*
 * Supplies the myTarget rewarded ad object. It searches reflectively for a BaseAd only when MAX,
 * AdMob or GAM served the ad, and otherwise returns the params' ad object as is.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.my.target.common.BaseAd

internal class MyTargetRewardedAdNetwork(
    private val adNetworkParams: AdNetworkParams
) : BaseAdNetwork() {

    override fun getAdNetworkParams(): AdNetworkParams = adNetworkParams

    override fun getAdObject(): Any? =
        when (adNetworkParams.mediatorExtraData().mediatorSdk()) {
            AdSdk.MAX, AdSdk.ADMOB, AdSdk.GAM -> {
                getMyTargetAd()
            }

            else -> {
                adNetworkParams.adObject()
            }
        }

    override fun createAdHandler() = MyTargetAdNetworkHandler(adNetworkParams)

    fun getMyTargetAd(): Any? =
        if (ClassAvailability.isAvailable("com.my.target.common.BaseAd")) {
            // The hard cast requires a MyTargetRewardedConfig to be registered for myTarget
            // rewarded. Unlike the class check, this step has no null fallback.
            val myTargetConfig = AdManager.getDefaultInstance().getAdapter(
                AdSdk.MYTARGET, AdFormat.REWARDED
            ) as MyTargetRewardedConfig
            ObjectFinder.newInstance(
                AdObjectType.MYTARGET_REWARDED_OBJECT,
                BaseAd::class.java, adNetworkParams.adObject(), myTargetConfig.adNetworkDetails().getMd()
            )
        } else {
            // Without the myTarget BaseAd class on the classpath, the result is null.
            null
        }

    override fun getNoAdView() = null
}
