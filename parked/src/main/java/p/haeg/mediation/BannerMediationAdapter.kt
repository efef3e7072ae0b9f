/*
 * Serves a banner from a winning bid that is fetched once, at construction. createAdapter wraps
 * the bid in a BannerAdAdapter and getWebView exposes its web view reference. After onReset both
 * return null, because the bid is dropped.
 */
package p.haeg.mediation

import android.webkit.WebView
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class BannerMediationAdapter(private val adNetworkParams: AdNetworkParams) : BaseAdNetwork() {

    /**
     * Null when no VIBER_EXCHANGE protocol is registered or it returns no bid; a missing adObject
     * is passed as Unit.
     */
    private var adProperties: AdQualityAdNetworkProperties? =
        AdQualityRegistry.ProtocolRegistry.getProtocols()[AdSdk.VIBER_EXCHANGE]?.getWinningBid(
            adNetworkParams.mediatorExtraData.adUnitId,
            AdFormat.BANNER,
            adNetworkParams.mediatorExtraData.adObject ?: Unit
        )

    override fun getAdNetworkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createAdapter(): AdAdapter? {
        return adProperties?.takeIf { it.contentType != AdDataType.UNKNOWN }
            ?.let { BannerAdAdapter(it).create(adNetworkParams) }
    }

    override fun getWebView(): WebView? {
        return adProperties?.webViewRef
    }

    override fun getAdView(): Nothing? = null

    override fun onReset() {
        super.onReset()
        adProperties = null
    }
}
