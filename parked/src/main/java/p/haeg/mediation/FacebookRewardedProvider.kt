/*
 * Supplies the Facebook rewarded ad object to the mediation layer. For MESON, ADMOST and GRAVITE
 * mediators it builds a RewardedVideoAd reflectively from the mediator's ad object, and for any
 * other mediator it passes that object through. It returns null when the Facebook class is not on
 * the classpath.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.facebook.ads.RewardedVideoAd

internal class FacebookRewardedProvider(override val adNetworkParams: AdNetworkParams) : BaseAdNetwork() {

    override fun getAdObject(): Any? = when (adNetworkParams.mediatorExtraData.mediatorSdk) {
        AdSdk.MESON, AdSdk.ADMOST, AdSdk.GRAVITE -> createFacebookRewardedAd()
        else -> adNetworkParams.adObject
    }

    override fun getRewardedAdHandler(): RewardedAdWrapper = RewardedAdWrapper(adNetworkParams)

    private fun createFacebookRewardedAd(): Any? {
        return if (ClassUtils.isClassAvailable("com.facebook.ads.RewardedVideoAd")) {
            ReflectionHelper.createInstance(RewardedVideoAd::class.java, adNetworkParams.adObject, 3)
        } else {
            null
        }
    }

    override fun getAdditionalAdObject(): Nothing? = null
}
