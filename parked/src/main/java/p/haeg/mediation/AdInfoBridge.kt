/*
 * Reads ad and bidding details out of LevelPlay/ironSource mediation objects so callers can get
 * server data, check bidding instances and check load state. Most lookups go through ObjectFinder,
 * whose search depth comes from the AdapterConfig that updateConfig stores; without it each lookup
 * falls back to the default depth given in that call. loadSdkInfo selects a block of the remote
 * settings by the running ironSource SDK version. That block supplies the expiration method and
 * the names used to build the adapter that resolveCachedAdapter caches. Call initForFormat first
 * so the config and settings are in place before any lookup.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import org.json.JSONObject
import java.lang.ref.WeakReference

object AdInfoBridge {
    /**
     * Evaluated once per process: true when the LevelPlay version is 8.8.0 or higher.
     */
    private val versionSupported by lazy { VersionComparator.compare(EventPriority.getVersion(AdSdk.LEVELPLAY), "8.8.0") >= 0 }

    private var config: AdapterConfig? = null
    private var cachedAdapter: Any? = null
    private var sdkInfoJson: JSONObject? = null
    /**
     * Starts non-empty, so getExpirationMethod returns it without loading until loadSdkInfo
     * overwrites it.
     */
    private var expirationMethod = "a"

    fun isSupportedVersion() = versionSupported

    fun getExpirationMethod(): String {
        // optString yields an empty string when the key is absent, so a settings block without
        // that key makes every later call reload.
        if (expirationMethod.isEmpty()) loadSdkInfo()
        return expirationMethod
    }

    fun updateConfig(adFormat: AdFormat?) {
        config = (AdManager.getDefaultInstance().getAdapter(AdSdk.LEVELPLAY, adFormat) as? AdapterConfig)
    }

    fun initForFormat(adFormat: AdFormat) {
        updateConfig(adFormat)
        loadSdkInfo()
    }

    /**
     * The settings lookup is keyed by the exact version string, so a version with no entry leaves
     * sdkInfoJson and expirationMethod unchanged.
     */
    fun loadSdkInfo() {
        val version: String = AdManager.getDefaultInstance().getSdkVersion(AdSdk.IRONSOURCE)
        val sdkObject =
            ConfigHolder.instance.getSettings().getJson("lp").optJSONObject("v")
                ?.optJSONObject(version)

        sdkObject?.let {
            sdkInfoJson = it.optJSONObject("nst")
            expirationMethod = it.optString("exm")
        }
    }

    fun resolveAdObject(ad: Any?, adSdk: AdSdk): Any? {
        // Outside the ironSource SDK, on supported versions the passed ad is ignored and the
        // shared adapter instance is returned instead.
        return if (adSdk != AdSdk.IRONSOURCE && isSupportedVersion()) {
            resolveCachedAdapter()
        } else {
            ad
        }
    }

    fun getAdServerData(adObject: Any?): String? = runCatchingOrNull {
        if (adObject != null && ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            val d = ObjectFinder.findObject(
                AdObjectType.LEVELPLAY_AD_DATA,
                AdData::class.java,
                adObject,
                config?.getLegacyBiddingDataObj()?.md
            )

            d?.serverData
        } else {
            null
        }
    }

    fun resolveCachedAdapter(): Any? {
        // Only a successful build is stored. When either name is missing, null is returned and the
        // next call tries again.
        return cachedAdapter ?: runCatchingOrNull {
            // Loads lazily here, so this works even if initForFormat was never called.
            if (sdkInfoJson == null) loadSdkInfo()
            val packageName = sdkInfoJson?.optString("c")
            val className = sdkInfoJson?.optString("m")

            if (!packageName.isNullOrEmpty() && !className.isNullOrEmpty()) {
                cachedAdapter = ReflectionUtils3.getAdapterInstance(
                    "com.ironsource.mediationsdk", packageName, className
                )
                cachedAdapter
            } else {
                null
            }
        }
    }

    fun getServerDataForInstance(adObject: Any?, instanceId: String?): String? = runCatchingOrNull {
        if (isBiddingInstanceId(adObject, instanceId)) getAdServerData(adObject) else null
    }

    /**
     * A match needs both the same instance id and an instance name containing "bidding" in any
     * case, among impression data found within the configured depth, or within 5 by default.
     */
    fun isBiddingInstanceId(adObject: Any?, instanceId: String?): Boolean = runCatchingOrNull {
        if (adObject != null && instanceId != null &&
            ClassAvailability.isAvailable("com.ironsource.mediationsdk.impressionData.ImpressionData")
        ) {
            ObjectFinder.getObjectsOrEmpty(
                ImpressionData::class.java,
                adObject,
                config?.getLegacyBiddingInfoObj()?.md ?: 5
            )
                .any { it.instanceId == instanceId && it.instanceName.contains("bidding", true) }
        } else {
            false
        }
    } ?: false

    /**
     * Expects toString() of AdInfo to already be JSON text, unlike levelPlayInfoToJson, which
     * parses key-value text.
     */
    fun adInfoToJson(adInfo: AdInfo?): JSONObject? =
        adInfo?.let { JSONObject(it.toString()) }

    fun levelPlayInfoToJson(adInfo: LevelPlayAdInfo?): JSONObject? =
        adInfo?.toString()?.let { parseAdInfoStringOrNull(it) }

    fun toLevelPlayAdInfo(adObject: Any?): LevelPlayAdInfo? {
        return if (adObject != null && ClassAvailability.isAvailable("com.unity3d.mediation.LevelPlayAdInfo")) {
            ObjectFinder.findObject(
                AdObjectType.LEVELPLAY_INFO,
                LevelPlayAdInfo::class.java,
                adObject,
                config?.getBiddingInfoObj()?.md
            )
        } else {
            null
        }
    }

    /**
     * A null or unfound LevelPlayAdInfo counts as not bidding.
     */
    fun isBiddingInstance(adObject: Any?): Boolean = runCatchingOrNull {
        toLevelPlayAdInfo(adObject)?.instanceName?.contains("bidding", true)
    } ?: false

    fun isLevelPlayInterstitial(adObject: Any?): Boolean {
        return ClassAvailability.isAvailable("com.unity3d.mediation.interstitial.LevelPlayInterstitialAd") && adObject is LevelPlayInterstitialAd
    }

    // Scans the superclass fields of the adapter, last declared first, for the loaded-state marker.
    fun isLoadedSuccessfully(adObject: Any?): Boolean = runCatchingOrNull {
        // A null adapter makes the chain null, and the elvis operator turns that into false.
        val adapterInterface = getAdapterInterface(adObject)
        adapterInterface?.javaClass?.superclass?.declaredFields?.reversed()?.any {
            // Private fields of the superclass must be made accessible before get() can read them.
            it.isAccessible = true
            it.get(adapterInterface)?.toString()
                .equals("AdInstancePerformance(performance=LoadedSuccessfully)", ignoreCase = true)
        } ?: false
    } ?: false

    fun findServerData(adObject: Any?, isCorrectAdData: (Any) -> Boolean): String? =
        runCatchingOrNull {
            // Server data is only sought for bidding instances; all others give null without a
            // search.
            if (adObject != null && isBiddingInstance(adObject)) {
                findAdDataServerData(adObject, isCorrectAdData)
            } else {
                null
            }
        }

    fun findAdDataServerData(adObject: Any?, isCorrectAdData: (Any) -> Boolean): String? =
        runCatchingOrNull {
            if (adObject == null ||
                !ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")
            ) {
                null
            } else {
                val data = ObjectFinder.findObject(
                    AdObjectType.LEVELPLAY_AD_DATA,
                    AdData::class.java,
                    adObject,
                    config?.getBiddingDataObj()?.md
                )

                // The configured lookup returns the single best AdData, and isCorrectAdData
                // decides whether it belongs to this ad.
                if (data != null && isCorrectAdData(data)) {
                    data.serverData
                } else {
                    // Fall back to any reachable AdData that carries server data.
                    ObjectFinder.getObjectsOrEmpty(AdData::class.java, adObject, 10)
                        .asSequence()
                        .filter { !it.serverData.isNullOrBlank() }
                        .firstOrNull { it != null && isCorrectAdData(it) }
                        ?.serverData
                }
            }
        }

    fun unwrapWeakReference(data: Any?): Any? {
        if (data == null) return null
        return ObjectFinder.findObject(
            AdObjectType.LEVELPLAY_DATA_WEAK_REF,
            WeakReference::class.java,
            data,
            config?.getWeakRefObj()?.md ?: 0
        )?.get()
    }

    fun getAdapterInterface(obj: Any?): Any? = runCatchingOrNull {
        if (ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) {
            val adapterBaseWrapper = obj as? AdapterBaseWrapper
            // The interface object is itself wrapped, so the real adapter is read from the
            // WeakReference found inside it.
            val data = adapterBaseWrapper?.adapterBaseInterface
            val res = unwrapWeakReference(data)
            res
        } else {
            null
        }
    }

    // Turns "key: value, key: value" text into a JSON object.
    fun parseAdInfoStringOrNull(adInfoString: String?): JSONObject? {
        if (adInfoString.isNullOrEmpty()) return null
        return try {
            // For example, "instanceName: Bidding, revenue: 0.1" becomes
            // {"instanceName":"Bidding","revenue":"0.1"}, and every value stays a string.
            adInfoString.split(", ")
                .mapNotNull {
                    // limit = 2 keeps later colons inside the value. Pieces without ": " are
                    // dropped, and for repeated keys toMap keeps the last value.
                    it.split(": ", limit = 2).takeIf { a -> a.size == 2 }?.let { a ->
                        a[0].trim() to a[1].trim()
                    }
                }
                .toMap()
                .let { JSONObject(it) }
        } catch (e: Exception) {
            ExceptionLogger.log(e)
            null
        }
    }

}
