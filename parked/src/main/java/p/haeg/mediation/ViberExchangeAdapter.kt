/*
 * Presents an ad taken from an extractor as an AdNetworkInterface and AdWrapper for the Viber
 * exchange. Identity values come from the extractor or the ad quality properties, while many
 * members are fixed no-ops or constant results.
 */
package p.haeg.mediation

import android.app.Activity
import android.view.ViewGroup
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference

class ViberExchangeAdapter(
    private val mediation: AdSdk,
    private val mediationView: Any?,
    private val adQualityAdNetworkProperties: AdQualityAdNetworkProperties,
    private val extractor: AdBaseHolder<Any?>
) : AdNetworkInterface, AdWrapper {

    override fun getNetworkName(): String? = extractor.getNetworkName()
    /**
     * The SDK is always reported as VIBER_EXCHANGE, while getParentAdSdk gives the mediation
     * passed in.
     */
    override fun getAdSdk(): AdSdk = AdSdk.VIBER_EXCHANGE
    override fun getRenderType(): AdRenderType = extractor.getRenderType()

    /**
     * Null when mediationView is not a ViewGroup.
     */
    override fun getViewGroup(): ViewGroup? = mediationView as? ViewGroup

    override fun getAdUnitId(): String? = adQualityAdNetworkProperties.mediationAdUnitId
    override fun getPlacementId(): String? = extractor.getPlacementId()
    override fun getAdViewHolder(): WeakAdViewHolder<Any?>? = extractor
    override fun getAdFormatConfig(): AdFormatConfig? {
        // Only JSON ad data maps to a native config; every other type gives null.
        return when (extractor.getAdDataType()) {
            AdDataType.JSON -> AdFormatConfig.NATIVE_AD
            else -> null
        }
    }
    override fun getAdViewId(): String? = extractor.getNetworkName()
    override fun getAdSize(): AdSize = AdSize(adQualityAdNetworkProperties.adFormat)
    override fun getParentAdSdk(): AdSdk? = mediation
    /**
     * The argument is ignored; the creative id from the properties is always returned.
     */
    override fun getAdIdentifier(objectToSearch: Any?): String? = adQualityAdNetworkProperties.creativeId

    override fun release() = extractor.release()

    override fun onAdLoaded(data: Any?) {
        // The loaded data is held only weakly, so this holder does not keep it reachable.
        extractor.setAdView(WeakReference(data))
    }

    override fun setTag(tag: String) {}
    /**
     * Never matches any request.
     */
    override fun matchesRequest(params: AdRequestData): Boolean = false
    override fun isSupported(): Boolean = true
    override fun getFallbackAd(): Void? = null
    override fun attachActivity(activity: Activity) {}
    override fun isEnabled(): Boolean = true
    override fun getCachedAdapter(): Void? = null
    override fun getAdObject(): Void? = null
    override fun onResume() {}

    override fun clear() {}

}
