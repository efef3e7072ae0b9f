/*
 * Builds the rewarded adapter for an AdNetworkParams. It picks a fallback extractor over
 * fallbackAd, or an IronSource extractor over the ad object, and points that extractor at its
 * data. The extractor is stored on the params before the adapter is built. Its data type then
 * selects a JSON or standard adapter.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class RewardedAdapterFactory : AdAdapterFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdAdapter {
        val rewardedConfig =
            AdManager.getDefaultInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.REWARDED) as IronSourceRewardedConfig

        val adData: Any?
        val extractor: BaseExtractor<*>
        if (adNetworkParams.isFallback) {
            extractor = FallbackRewardedExtractor(AdFormat.REWARDED)
            adData = adNetworkParams.fallbackAd
        } else {
            extractor = IronSourceRewardedExtractor(
                rewardedConfig,
                adNetworkParams.info.sdk,
                AdFormat.REWARDED,
                adNetworkParams.info.getParam("placement_id")
            )
            adData = adNetworkParams.getAdObject()
        }

        // A weak target means the extractor does not keep the ad data alive.
        extractor.target = WeakReference<Any?>(adData)
        adNetworkParams.setExtractor(extractor)
        // An extractor whose data type is JSON gets JsonRewardedAdapter; any other type gets
        // RewardedAdapter.
        return if (extractor.getDataType() == AdDataType.JSON)
            JsonRewardedAdapter(adNetworkParams)
        else RewardedAdapter(adNetworkParams)
    }
}
