/*
 * Builds the adapter for an ironSource banner. When the params carry a separate ad view, it uses a
 * FallbackRewardedExtractor on that view. Otherwise it uses an IronSourceBannerHolder built from
 * the ironSource banner config on the ad object. Either holder is stored weakly on the params and
 * paired with DefaultAdapter.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class IronSourceBannerAdapterFactory: AdAdapterFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdAdapter {
        val bannerConfig = AdManager.getDefaultInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.BANNER) as IronSourceBannerConfig
        val holder: AdBaseHolder
        val adView: Any?
        if (adNetworkParams.hasAdView) {
            holder = FallbackRewardedExtractor(AdFormat.BANNER)
            adView = adNetworkParams.adView
        } else {
            holder = IronSourceBannerHolder(
                bannerConfig,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                AdFormat.BANNER, adNetworkParams.mediatorExtraData.adUnitId
            )
            adView = adNetworkParams.adObject
        }
        holder.setAdView(WeakReference(adView))
        adNetworkParams.adDataHolder = holder
        holder.getAdDataType()
        return DefaultAdapter(adNetworkParams)
    }
}
