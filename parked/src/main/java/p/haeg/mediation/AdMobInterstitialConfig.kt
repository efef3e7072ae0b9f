/*
 * Builds the shared ad-format config from the AdMob JSON under "interstitial".
 */
package p.haeg.mediation

import org.json.JSONObject

class AdMobInterstitialConfig(adMobObj: JSONObject?) : AdFormatConfig(adMobObj, "interstitial")
