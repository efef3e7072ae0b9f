/*
 * Supplies the Pangle banner ad object by searching reflectively for a PAGBannerAd. It uses the
 * config's AdMob or MAX details according to the mediator, and other mediators get the params' ad
 * object as is. Both searches return null when the Pangle banner class is absent.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd

internal class PangleBannerAdNetwork(
    private val adNetworkParams: AdNetworkParams
) : BaseAdNetwork() {

    override fun getAdNetworkParams(): AdNetworkParams = adNetworkParams

    override fun getAdObject(): Any? =
        when (adNetworkParams.mediatorExtraData().mediatorSdk()) {
            AdSdk.ADMOB, AdSdk.GAM -> {
                getPangleAdmobAd()
            }

            AdSdk.MAX -> {
                getPangleMaxAd()
            }

            else -> {
                adNetworkParams.adObject()
            }
        }

    override fun createAdHandler() = PangleAdNetworkHandler(adNetworkParams)

    /**
     * AdMob and GAM both use the admob details of the registered config.
     */
    fun getPangleAdmobAd(): Any? =
        if (ClassAvailability.isAvailable("com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd")) {
            ObjectFinder.newInstance(
                PAGBannerAd::class.java,
                adNetworkParams.adObject(),  getPangleBannerConfig().admobDetails().getMd()
            )
        } else {
            null
        }

    fun getPangleMaxAd(): Any? =
        if (ClassAvailability.isAvailable("com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd")) {
            ObjectFinder.newInstance(
                PAGBannerAd::class.java,
                adNetworkParams.adObject(), getPangleBannerConfig().maxDetails().getMd()
            )
        } else {
            null
        }

    /**
     * A PangleBannerConfig must be registered for Pangle banners before either search runs, or
     * this cast throws.
     */
    fun getPangleBannerConfig(): PangleBannerConfig =
        AdManager.getDefaultInstance().getAdapter(
            AdSdk.PANGLE, AdFormat.BANNER
        ) as PangleBannerConfig

    override fun getNoAdView() = null
}
