/*
 * Builds a banner-format request from the given params and SDK and initializes the ad view during
 * construction. When an activity is started or attached, or the ad is reset, it looks up the
 * protocol registered for the ad network and asks it to clean its cache for a blocked banner. The
 * lookup uses the mediator ad object and the ad-quality properties. prepareAdView hands any
 * referenced web view to AdQualityWebViewCleaner and returns the data held by the ad view holder.
 */
package p.haeg.mediation

import android.app.Activity
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal abstract class AdQualityBannerAdapter(
    val adQualityAdNetworkProperties: AdQualityAdNetworkProperties?,
    customAdNetwork: AdSdk,
    adNetworkParams: AdNetworkParams,
    isNativeAndroidView: Boolean
) : AdNetworkAdapter(adNetworkParams, buildRequest(adNetworkParams, customAdNetwork), isNativeAndroidView) {

    init {
        initializeAdView(adNetworkParams.adUnit, adNetworkParams.mediatorExtraData, null)
    }

    override fun prepareAdView(view: Any?, adContent: String?): Any? {
        // The view and adContent arguments are ignored. Cleaning is skipped when the properties or
        // their webViewRef are null. The result is null when there is no ad view holder.
        adQualityAdNetworkProperties?.webViewRef?.let { AdQualityWebViewCleaner.clean(it) }
        return getAdNetworkParams().adViewHolder?.getData()
    }

    override fun onActivityStarted(activity: Activity?) {
        super.onActivityStarted(activity)
        notifyAdBlockedCleanCache()
    }

    /**
     * Unlike the activity callbacks, this override does not call super before notifying.
     */
    override fun onAdReset() {
        notifyAdBlockedCleanCache()
    }

    override fun onActivityAttached(activity: Activity?) {
        super.onActivityAttached(activity)
        notifyAdBlockedCleanCache()
    }

    private fun notifyAdBlockedCleanCache() {
        // Nothing is sent unless a mediator ad object is present.
        val adObject = getAdNetworkParams().mediatorExtraData.mediatorAdObject ?: return

        // Nothing is sent if the properties are missing, or if no protocol is registered for their
        // adNetwork.
        adQualityAdNetworkProperties ?: return

        (AdQualityRegistry.ProtocolRegistry.getAdNetworkProtocols()[adQualityAdNetworkProperties.adNetwork])
            ?.onAdBlockedCleanCache(
                adQualityAdNetworkProperties.mediationAdUnitId,
                AdFormat.BANNER,
                adObject,
                adQualityAdNetworkProperties.adNetworkUnitId,
                adQualityAdNetworkProperties.creativeId
            )
    }

    companion object {
        /**
         * Lives in the companion because it is evaluated as a superclass constructor argument,
         * before any instance member can be used.
         */
        private fun buildRequest(
            adNetworkParams: AdNetworkParams,
            customAdNetwork: AdSdk
        ): AdFeatures = AdFeatures(
            params = AdParams(
                eventDispatcher = adNetworkParams.eventDispatcher,
                scope = adNetworkParams.scope,
                adNetwork = customAdNetwork,
                adActivityClassNames = emptyList(),
                adFormat = AdFormat.BANNER,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                mediatorAdUnitId = adNetworkParams.mediatorExtraData.mediatorAdUnitId,
                adRequestMedia = null
            )
        )
    }
}
