/*
 * Turns an ad network name into an AdSdk, falling back to a small table of aliases, and lists
 * activity class names.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk

object AdSdkResolver {
    fun resolveAdSdk(adNetworkName: String): AdSdk {
        val sdk = AdSdk.valueFrom(adNetworkName)
        // Only names that valueFrom maps to NONE reach the alias table, which itself gives NONE
        // for anything unknown.
        return if (sdk != AdSdk.NONE) {
            sdk
        } else {
            resolveCrossPromotionSdk(adNetworkName)
        }
    }

    fun resolveCrossPromotionSdk(adNetworkName: String) =
        when (adNetworkName) {
            "crosspromotion" -> AdSdk.IRONSOURCE
            "unityads" -> AdSdk.UNITY
            else -> AdSdk.NONE
        }

    /**
     * The getter builds a new list on every access.
     */
    val activityClassNames: List<String>
        get() {
            return arrayListOf(
                "com.ironsource.sdk.controller.ControllerActivity",
                "com.ironsource.sdk.controller.OpenUrlActivity",
            )
        }
}
