/*
 * Builds a table of VAST macro tokens and their values, then substitutes it into tracker URLs.
 * buildMacroMap takes values from the given VastAdContext, from shared settings in AdConstants,
 * and from fixed fallbacks. replaceMacrosInUrls builds that table once and passes each URL to
 * replaceMacros. replaceMacros looks for each key in its bracketed, once-encoded and twice-encoded
 * forms, and encodes the value to match. Every step is wrapped in runCatching, so a failure yields
 * the unchanged input or a partly filled table.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Build
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants

internal object VastMacros {

    /**
     * Keys keep their square brackets, and a null context field falls back to a fixed code such as
     * "-1" or "-2". The table is rebuilt on each call, so the time and random values are fresh
     * each time.
     */
    fun buildMacroMap(context: VastAdContext): Map<String, String> {
        // Entries added before a failure are kept
        val map = mutableMapOf<String, String>()
        runCatching {
            // Common
            map["[TIMESTAMP]"] = currentTimestamp()
            // The number is drawn from an eight-digit range, so it always has eight digits, for
            // example 48213907.
            map["[CACHEBUSTING]"] = runCatching { (10000000..99999999).random().toString() }.getOrDefault("")

            // Video Playback
            map["[CONTENTPLAYHEAD]"] = "-1"
            map["[MEDIAPLAYHEAD]"] = "-1"

            // Ads
            map["[ADCATEGORIES]"] = AdConstants.adCategories
            map["[BLOCKEDADCATEGORIES]"] = AdConstants.blockedAdCategories
            map["[ADCOUNT]"] = "1"
            map["[ADTYPE]"] = "video"

            // Transaction and Placement
            map["[TRANSACTIONID]"] = context.transactionId ?: "-2"
            // Uses the placement type's string form when the context has one.
            map["[PLACEMENTTYPE]"] = context.placementType?.toString() ?: "3"
            map["[UNIVERSALADID]"] = "-2"

            // Ad Pod
            map["[BREAKPOSITION]"] = "-1"
            map["[BREAKMAXDURATION]"] = "-1"
            map["[BREAKMAXADS]"] = "-1"
            map["[BREAKMINADLENGTH]"] = "-1"
            map["[BREAKMAXADLENGTH]"] = "-1"

            // Device / Advertising Identifiers
            map["[IFA]"] = AdConstants.ifa
            map["[IFATYPE]"] = "aaid"
            map["[CLIENTUA]"] = "CrackleRTBSDK/1.0 CrackleRTBSDKVast/2.2.20"
            map["[SERVERUA]"] = "-2"
            map["[DEVICEUA]"] = AdConstants.deviceUa
            map["[SERVERSIDE]"] = "0"
            map["[DEVICEIP]"] = "-2"
            map["[LATLONG]"] = "-2"

            // Publisher
            map["[DOMAIN]"] = AdConstants.domain
            map["[APPBUNDLE]"] = AdConstants.appBundle
            // The store id is filled from the same bundle value as APPBUNDLE.
            map["[STOREID]"] = AdConstants.appBundle
            map["[STOREURL]"] = AdConstants.storeUrl
            map["[PAGEURL]"] = "0"

            // Versions and capabilities
            map["[VASTVERSIONS]"] = "2,3,4,5,6,7,8,11,12,13,14,15,16"
            map["[APIFRAMEWORKS]"] = "3,5,7"
            map["[EXTENSIONS]"] = "AdVerifications"
            map["[VERIFICATIONVENDORS]"] = "-2"
            map["[OMIDPARTNER]"] = "crackletech/1.5.2"
            map["[MEDIAMIME]"] = "video/mp4,video/webm,video/x-quicktime,video/3gpp,application/x-mpegURL,application/dash+xml"
            map["[PLAYERCAPABILITIES]"] = "skip,mute,icon"

            // Click and player state
            map["[CLICKTYPE]"] = "1"
            map["[PLAYERSTATE]"] = context.playerState ?: "-1"
            map["[INVENTORYSTATE]"] = AdConstants.inventoryState
            map["[PLAYERSIZE]"] = context.playerSize ?: "-1"

            // Ad and content
            map["[ADPLAYHEAD]"] = "-1"
            map["[ASSETURI]"] = context.assetUri ?: "-2"
            map["[CONTENTID]"] = "-1"
            map["[CONTENTURI]"] = "-1"
            map["[PODSEQUENCE]"] = "1"

            // Serving and error information
            map["[ADSERVINGID]"] = "-2"
            map["[CLICKPOS]"] = context.clickPos ?: "-1"
            // Without an error code in the context, the value is 900.
            map["[ERRORCODE]"] = context.errorCode?.toString() ?: "900"
            map["[REASON]"] = context.reason?.toString() ?: "-1"
            map["[LIMITADTRACKING]"] = "0"

            // Regulations
            val regs = mutableListOf<String>()
            if (AdConstants.gdprApplies.get() != 0) regs.add("gdpr")
            if (AdConstants.coppaApplies.get() != 0) regs.add("coppa")
            map["[REGULATIONS]"] = regs.joinToString(",")

            // Consent, Playback, Dictionaries
            map["[GDPRCONSENT]"] = AdConstants.gdprConsent
            map["[PLAYBACKMETHODS]"] = AdConstants.playbackMethods
            map["[CONTENTCAT]"] = AdConstants.contentCat

            // GPP / DSA
            map["[GPPSTRING]"] = AdConstants.gppString
            map["[GPPSECTIONID]"] = AdConstants.gppSectionId
            map["[DSAREQUIRED]"] = "-1"
            map["[DSAPARAMS]"] = "-1"
            map["[DSAPUBRENDER]"] = "-1"
        }
        return map
    }

    /**
     * Replaces VAST macros inside tracker URLs.
     */
    fun replaceMacrosInUrls(urls: List<String>, context: VastAdContext): List<String> =
        runCatching {
            // The table is built once per batch, so every URL in the list gets the same timestamp
            // and cache-busting number.
            val macroMap = buildMacroMap(context)
            urls.map { url -> replaceMacros(url, macroMap) }
        }.getOrDefault(urls)

    /**
     * Converts [ERRORCODE]/[ERROR] style macro keys into variants that can appear in VAST tags,
     * each paired with how many times the value has to be URL-encoded:
     * - [MACRO]
     * - %5BMACRO%5D
     * - %255BMACRO%255D
     */
    fun macroVariants(key: String): List<Pair<String, Int>> =
        runCatching {
            // For "[TIMESTAMP]" the inner name is TIMESTAMP. This gives the raw key and
            // %5BTIMESTAMP%5D at depth 1, and %255BTIMESTAMP%255D at depth 2, where %25 is an
            // encoded percent sign.
            val inner = key.removeSurrounding("[", "]")
            listOf(
                key to 1,
                "%5B$inner%5D" to 1,
                "%255B$inner%255D" to 2
            )
        }.getOrDefault(listOf("macro" to 0))

    /**
     * Best-effort URL-ish encoding for macro replacement values.
     */
    fun encodeMacroValue(value: String, depth: Int): String {
        // Depths other than 1 or 2, such as the 0 from the macroVariants fallback, leave the value
        // as it is.
        if (depth !in 1..2) return value
        return runCatching {
            var out = value
            repeat(depth) {
                // Form encoding turns spaces into plus signs, so these are swapped for %20. A
                // second pass encodes the percent signs, so "a b" becomes "a%20b" and then
                // "a%2520b".
                out = URLEncoder.encode(out, "UTF-8").replace("+", "%20")
            }
            out
        }.getOrDefault(value)
    }

    /**
     * Replaces macros in URL string using the provided map.
     * Also matches URL-encoded macro variants (like %5BGDPRCONSENT%5D).
     */
    fun replaceMacros(url: String, values: Map<String, String>): String =
        runCatching {
            // Keys are applied in the map's iteration order, each to the output of the previous
            // one, and any exception returns the original url.
            var out = url
            for ((key, value) in values) {
                for ((token, depth) in macroVariants(key)) {
                    // Matching ignores case, so lower-case forms like %5bgdprconsent%5d are
                    // replaced too. The value is encoded to the depth of the token that was found.
                    if (out.contains(token, ignoreCase = true)) {
                        out = out.replace(token, encodeMacroValue(value, depth), ignoreCase = true)
                    }
                }
            }
            out
        }.getOrDefault(url)

    fun currentTimestamp(): String = runCatching {
        // Instant needs API 26, and its text is ISO-8601 in UTC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Instant.now().toString()
        } else {
            // Older devices get the same shape formatted by hand, with a literal Z, millisecond
            // precision and the US locale, which keeps the digits ASCII.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            formatter.format(Date())
        }
    }.getOrDefault("")
}
