/*
 * Maps the mediator's rewarded ad object to the Mintegral object beneath it, choosing a strategy
 * by mediator SDK, and picks a matching rewarded handler. AdMob and GAM go through one of two
 * adapter classes. MAX, ADMOST and GRAVITE go through MBBidRewardVideoHandler using the md value
 * from the registered Mintegral rewarded config, and MESON through a direct reflective build.
 * IRONSOURCE and LEVELPLAY go through a resolve step plus a placement-keyed cache,
 * cachedAdsByPlacement, which is not declared here; extractFirstAd writes that cache and
 * getCachedOrLoadedAd reads it on later calls. Any mediator not listed gets the raw ad object
 * back.
 */
package p.haeg.mediation

import android.app.Activity
import android.app.Application
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.ads.mediation.mintegral.mediation.MintegralRewardedAd
import com.mbrg.adapter.custom.rewardbetaadapter.AdmobNewRewardVideoAdapter
import com.mbridge.msdk.out.MBBidRewardVideoHandler

internal class MediationRewardedProvider(override val adNetworkParams: AdNetworkParams) : BaseAdNetwork() {

    override fun getAdObject(): Any? = when (adNetworkParams.mediatorExtraData.mediatorSdk) {
        AdSdk.ADMOB, AdSdk.GAM -> createAdmobRewardedAd()
        AdSdk.MAX, AdSdk.ADMOST, AdSdk.GRAVITE -> createMaxRewardedAd()
        AdSdk.MESON -> createMesonRewardedAd()
        AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> createIronSourceRewardedAd()
        else -> adNetworkParams.adObject
    }

    private fun createAdmobRewardedAd(): Any? {
        return when {
            // The adapter classes are tried in this order and the first one present wins. Both
            // build a MINTEGRAL_ADMOB_REWARDED_OBJECT with the same constructor types, and a null
            // result means neither class is on the classpath.
            ClassUtils.isClassAvailable("com.mbrg.adapter.custom.rewardbetaadapter.AdmobNewRewardVideoAdapter") -> {
                ReflectionHelper.createAdObject(
                    AdObjectType.MINTEGRAL_ADMOB_REWARDED_OBJECT,
                    AdmobNewRewardVideoAdapter::class.java,
                    adNetworkParams.adObject,
                    arrayOf(Activity::class.java, Application::class.java),
                    9)
            }
            ClassUtils.isClassAvailable("com.google.ads.mediation.mintegral.mediation.MintegralRewardedAd") -> {
                ReflectionHelper.createAdObject(
                    AdObjectType.MINTEGRAL_ADMOB_REWARDED_OBJECT,
                    MintegralRewardedAd::class.java,
                    adNetworkParams.adObject,
                    arrayOf(Activity::class.java, Application::class.java),
                    9)
            }
            else -> null
        }
    }

    private fun createMaxRewardedAd(): Any? {
        return if (ClassUtils.isClassAvailable("com.mbridge.msdk.out.MBBidRewardVideoHandler")) {
            // Precondition: the adapter registered for MINTEGRAL and REWARDED must be a
            // MintegralRewardedConfig, or this cast throws ClassCastException.
            val smashAdapterConfig = AdManager.getDefaultInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.REWARDED) as MintegralRewardedConfig
            val config = smashAdapterConfig.getConfig()
            ReflectionHelper.createAdObjectWithMd(
                AdObjectType.MINTEGRAL_MAX_REWARDED_OBJECT,
                MBBidRewardVideoHandler::class.java,
                adNetworkParams.adObject,
                config.md)
        } else {
            null
        }
    }

    private fun createMesonRewardedAd(): Any? {
        return if (ClassUtils.isClassAvailable("com.mbridge.msdk.out.MBBidRewardVideoHandler")) {
            ReflectionHelper.createInstance(MBBidRewardVideoHandler::class.java, adNetworkParams.adObject, 3)
        } else {
            null
        }
    }

    private fun createIronSourceRewardedAd(): Any? {
        val resAd = AdInfoBridge.resolveAdObject(adNetworkParams.adObject, AdSdk.MINTEGRAL)
        return getCachedOrLoadedAd(resAd)
    }

    /**
     * A cache hit needs both an entry for the placement and a non-null unwrapped value. Otherwise
     * the lookup moves to reflection on the resolved ad, where a null ad, a missing reflection
     * result, a missing field or an empty map each end in null.
     */
    private fun getCachedOrLoadedAd(ad: Any?): Any? {
        val resMap = cachedAdsByPlacement
        resMap?.let {
            AdInfoBridge.unwrapWeakReference(it[adNetworkParams.mediatorExtraData.placementId])?.let { cachedAd ->
                return cachedAd
            }
        }
        // Fall back to the adapter's placement-to-listener map
        ad?.let {
            ReflectionHelper.findReflectionResult(it, "Mintegral", 0)?.let { reflectionResult ->
                ReflectionUtils3.getFieldValue(
                    reflectionResult.getObject(),
                    "mRewardedVideoPlacementIdToSmashListener",
                    0,
                    MutableMap::class.java
                )?.let { map ->
                    return if (map.isNotEmpty()) {
                        extractFirstAd(map)
                    } else {
                        null
                    }
                }
            }
        }
        return null
    }

    /**
     * Caches only the first map value, replacing the whole cache with a single entry for the
     * current placement. For placement "p1" and a map holding one value V, the cache becomes {"p1"
     * to V} and the unwrapped V is returned; the next call for "p1" returns it from the cache
     * without any reflection. The entry is written before unwrapping, so a value that unwraps to
     * null stays cached but misses on every later lookup. A null first value, a null placement id
     * or a null unwrap returns the raw adObject, not the resolved one.
     */
    private fun extractFirstAd(dataMap: Map<*, *>): Any? {
        val resAdWeak = dataMap.values.firstOrNull()
        resAdWeak?.let {
            val placementId = adNetworkParams.mediatorExtraData.placementId
            placementId?.let {
                cachedAdsByPlacement = mutableMapOf(placementId to resAdWeak)
                AdInfoBridge.unwrapWeakReference(resAdWeak)?.let { ad -> return ad }
            }
        }
        return adNetworkParams.adObject
    }

    /**
     * IRONSOURCE and LEVELPLAY get an activity-based handler given both MBRewardVideoActivity
     * class names, while every other mediator gets DefaultRewardedHandler.
     */
    override fun getRewardedAdHandler(): AdAdapter = when (adNetworkParams.mediatorExtraData.mediatorSdk) {
        AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> {
            val className1 = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
            val className2 = "com.mbridge.msdk.newreward.player.MBRewardVideoActivity"
            val resolver = ActivityResolver()
            ExtraActivityHandler(resolver, adNetworkParams, listOf(className1, className2))
        }
        else -> DefaultRewardedHandler(adNetworkParams)
    }

    override fun getAdditionalAdObject(): Nothing? = null
}
