package tech.jalvalor.cracklertbsdk.core.domain.extension

import java.net.URLEncoder

object UrlBuilder {
    /** The URL with the query parameters appended, encoded. */
    fun build(url: String, queryParams: Map<String, String>?): String {
        // A null or empty map returns url unchanged, with no "?" added.
        if (queryParams.isNullOrEmpty()) return url
        val query = queryParams.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        // Appends with "&" when url already has a "?", so "a?x=1" plus y=2 gives "a?x=1&y=2".
        return url + (if (url.contains('?')) "&" else "?") + query
    }
}
