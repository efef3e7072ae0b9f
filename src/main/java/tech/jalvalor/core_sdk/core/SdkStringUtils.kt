package tech.jalvalor.core_sdk.core

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * String helpers of the core: the encrypted-payload split, the GAM parameter, query strings and the UTC
 * day strings that stats are grouped under.
 */
internal object SdkStringUtils {

    /** Base64 length of a 12-byte AES-GCM IV, the prefix of every encrypted payload. */
    private const val IV_LENGTH = 16

    /**
     * Matches both "parameter": "x" and parameter=x; the capture allows backslashes so escaped
     * slashes survive until they are replaced.
     */
    private val gamParameter = Regex("""parameter"?\s*[:=]\s*"?([A-Za-z0-9+/=\\]+)""")

    /**
     * Splits an encrypted payload into its Base64 IV (the first 16 characters) and the Base64 cipher text
     * after it. A payload of 16 characters or fewer gives an empty second part.
     */
    fun splitKeyAndRest(s: String): Pair<String, String> {
        // Trimmed first, so whitespace around the payload does not shift the 16-character split.
        val text = s.trim()
        return Pair(text.take(IV_LENGTH), text.drop(IV_LENGTH))
    }

    /**
     * Returns the custom-event parameter embedded in a GAM ad-unit id or response info (`"parameter": "…"`
     * or `parameter=…`, JSON's escaped "\/" undone), or null when there is none.
     */
    fun extractGamParameter(s: String): String? =
        gamParameter.find(s)?.groupValues?.get(1)?.replace("\\/", "/")?.takeIf { it.isNotEmpty() }

    /** Appends the URL-encoded parameters to [url] as a query string; null or empty adds nothing. */
    fun appendQueryParams(url: String, params: Map<String, String>?): String {
        if (params.isNullOrEmpty()) return url
        val query = params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        // A url that already has '?' gets '&': a?x=1 plus b=2 gives a?x=1&b=2.
        return url + (if (url.contains('?')) "&" else "?") + query
    }

    /**
     * True if [date], a "dd-MM-yyyy" UTC day as AdCacheManager.getUtcDateString writes it, is one of the
     * last [days] days, today included (so 1 means today only). A later date counts as within; an
     * unreadable one does not.
     */
    fun isDateWithinDays(days: Int, date: String): Boolean {
        val format = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        val day = runCatching { format.parse(date) }.getOrNull() ?: return false
        // Formatting and parsing cut today to UTC midnight, so both dates are whole days.
        val today = format.parse(format.format(System.currentTimeMillis())) ?: return false
        val daysAgo = (today.time - day.time) / 86_400_000L
        // E.g. with days 1, yesterday is 1 day ago, not under 1, so false; a later date gives a
        // negative count and is within.
        return daysAgo < days
    }
}
