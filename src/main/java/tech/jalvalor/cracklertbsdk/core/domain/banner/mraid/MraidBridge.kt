/*
 * Turns command strings of the form action?key=value&… into calls on the page's mraid object
 * inside the owning WebView. handleCommand splits off the action, parses the rest with the
 * companion parser and injects one script for each of five known actions. Unknown actions do
 * nothing. Failures at each stage are logged through BidRequestManager.logError under their own
 * tag and never thrown.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.mraid

import android.net.Uri
import android.webkit.WebView
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager

internal class MraidBridge(private val webView: WebView) {

    fun handleCommand(command: String) {
        try {
            // limit = 2 keeps any later '?' in the query, so "open?url=a?b" gives action "open"
            // and query "url=a?b".
            val parts = command.split("?", limit = 2)
            val action = parts.firstOrNull().orEmpty()
            val params = if (parts.size > 1) parseQueryParams(parts[1]) else emptyMap()

            // Actions that need a parameter inject nothing when it is missing. Viewability takes
            // only the exact strings "true" or "false", so "TRUE" becomes false.
            when (action) {
                "fireMraidReadyEvent" -> injectJavascript("mraid.onReady()")
                "fireMraidErrorEvent" -> injectJavascript("mraid.onError()")
                "fireMraidStateChangeEvent" -> params["newAdState"]?.let {
                    injectJavascript("mraid.onStateChange('${escapeJs(it)}');")
                }
                "fireMraidViewabilityChangeEvent" -> params["isVisibleState"]?.let { visible ->
                    injectJavascript("mraid.onViewableChange(${visible.toBooleanStrictOrNull() ?: false});")
                }
                "open" -> params["url"]?.let {
                    injectJavascript("mraid.open('${escapeJs(it)}');")
                }
            }
        } catch (e: Throwable) {
            BidRequestManager.logError(command, e.toString(), "HANDLE_MRAID_EXCEPTION")
        }
    }

    private fun injectJavascript(script: String) {
        try {
            // The inner try/catch swallows errors raised in the page, such as an undefined mraid
            // object. The null callback means the script's result is ignored.
            webView.evaluateJavascript("javascript:try{$script}catch(e){}", null)
        } catch (e: Throwable) {
            BidRequestManager.logError(script, e.toString(), "INJECT_JS_EXCEPTION")
        }
    }

    // Keeps a value inside a single-quoted JavaScript string literal
    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    companion object {
        private fun parseQueryParams(query: String): Map<String, String> {
            return try {
                query.split("&").mapNotNull {
                    // Pairs without '=' are dropped, so "a&b=1" gives {b=1}. limit = 2 keeps any
                    // further '=' in the value. With duplicate keys, toMap keeps the last one.
                    val (key, value) = it.split("=", limit = 2).takeIf { p -> p.size == 2 } ?: return@mapNotNull null
                    // Uri.decode turns percent escapes back into characters, so "x%20y" becomes "x
                    // y".
                    Uri.decode(key) to Uri.decode(value)
                }.toMap()
            } catch (e: Throwable) {
                BidRequestManager.logError(query, e.toString(), "PARSE_QUERY_PARAMS_EXCEPTION")
                emptyMap()
            }
        }
    }
}
