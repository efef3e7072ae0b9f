/*
 * Resolves the AppLovin rewarded ad object in a different way depending on which mediator served
 * it. getAdObject chooses the path by mediator SDK. AdMob, GAM, AdMost and Gravite go through
 * getAppLovinAdObject, IronSource and LevelPlay go through getIronSourceAdObject, and any other
 * mediator gets the ad object from the params as is. Each path returns null when the AppLovin or
 * IronSource class it needs is missing at runtime.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.adformat.AdFormat
import com.applovin.sdk.AppLovinSdk
import com.google.ads.mediation.applovin.AppLovinMediationAdapter
import com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter

internal class AppLovinRewardedAdNetwork(
    private val adNetworkParams: AdNetworkParams
) : BaseAdNetwork() {

    override fun getAdNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createAdHandler(): AdAdapter = AppLovinRewardedHandler().createAdapter(adNetworkParams)

    override fun getAdObject(): Any? {
        return when (adNetworkParams.mediatorExtraData().mediatorSdk()) {
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.ADMOST, AdSdk.GRAVITE -> { getAppLovinAdObject() }

            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY ->{ getIronSourceAdObject() }

            else -> { adNetworkParams.adObject() }
        }
    }

    override fun getNoAdView() = null

    fun getAppLovinAdObject(): Any? {
        // Only adapters whose class name contains AppLovinMediationAdapter are searched with
        // ObjectFinder. In any other case, or if that class is absent, the method falls back to
        // the AppLovin SDK instance, but only when a context exists.
        if (adNetworkParams.adapterClassName().contains("AppLovinMediationAdapter")
            && ClassAvailability.isAvailable("com.google.ads.mediation.applovin.AppLovinMediationAdapter")
        ) {
            // The lookup value comes from the registered AppLovin interstitial config and falls
            // back to 7 when no such config is registered.
            return ObjectFinder.newInstance(
                AppLovinMediationAdapter::class.java,
                adNetworkParams.adObject(),
                getInterstitialAdapter()?.details()?.getMd() ?: 7
            )
        }

        if (ClassAvailability.isAvailable("com.applovin.sdk.AppLovinSdk") && MibeFen.getContext() != null) {
            return AppLovinSdk.getInstance(MibeFen.getContext())
        }
        return null
    }

    fun getIronSourceAdObject(): Any? {
        if (ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter")) {
            // This is a two-step lookup. It reads the listener held for this ad unit id in the
            // cached IronSource adapter and unwraps its weak reference. It then finds a
            // BaseAdAdapter inside it and reads that adapter's AppLovin listener for the same ad
            // unit id. A null at any step gives null.
            findMediationValue(AdInfoBridge.resolveCachedAdapter(), "mZoneIdToRewardedVideoSmashListener")?.let {
                ObjectFinder.newInstance(
                    BaseAdAdapter::class.java, AdInfoBridge.unwrapWeakReference(it), 0
                )?.let {
                    return findMediationValue(it, "mZoneIdToAppLovinRewardedVideoListener")
                }
            }
        }
        return null
    }

    /**
     * Finds the field that ObjectFinder matches under "AppLovin", reads propertyName from it as a
     * Map and returns the entry for the mediator's ad unit id. A null ad, a missing field, a
     * non-Map value or an absent key each give null.
     */
    @Suppress("UNCHECKED_CAST")
    fun findMediationValue(ad: Any?, propertyName: String): Any? =
        ad?.let { ObjectFinder.findObjectField(it, "AppLovin", 0) }
            ?.let { readField(it.getObject(), propertyName, Map::class.java) as? Map<Any, Any> }
            ?.get(adNetworkParams.mediatorExtraData().adUnitId())

    /**
     * Returns the registered AppLovin interstitial adapter only when it is an
     * InterstitialAdConfig, otherwise null.
     */
    fun getInterstitialAdapter(): InterstitialAdConfig? =
        AdManager.getDefaultInstance().getAdapter(
            AdSdk.APPLOVIN, AdFormat.INTERSTITIAL
        ).let { interstitialAdapter ->
            interstitialAdapter as? InterstitialAdConfig
        }
}
