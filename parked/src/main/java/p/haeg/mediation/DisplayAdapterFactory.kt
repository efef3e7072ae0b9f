/*
 * Builds the display adapter for a banner ad. It wraps the ad object weakly in a banner data
 * holder and stores that holder on the params. It then asks the holder for its data type and picks
 * VastDisplayAdapter for VAST, or DefaultDisplayAdapter for anything else.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class DisplayAdapterFactory : AdAdapterFactory {

    override fun createAdapter(adNetworkParams: AdNetworkParams): AdAdapter {

        val bannerHolder = BannerDataHolder(AdFormat.BANNER).apply {
            setAdView(WeakReference(adNetworkParams.adObject))
        }
        adNetworkParams.adDataHolder = bannerHolder

        val adapter = when (bannerHolder.getAdDataType()) {
            AdDataType.VAST ->
                VastDisplayAdapter(adNetworkParams)

            else -> DefaultDisplayAdapter(adNetworkParams)
        }

        return adapter
    }
}
