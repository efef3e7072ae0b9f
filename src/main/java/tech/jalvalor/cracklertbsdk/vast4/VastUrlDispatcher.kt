/*
 * Sends VAST tracking and error URLs without waiting: each URL is launched as its own coroutine on
 * the SDK's IO scope and fired there. Any error while scheduling is swallowed.
 */
package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

internal class VastUrlDispatcher {

    companion object {
        // Fire tracking URLs with macro replacement
        @JvmStatic fun fireTrackingUrls(
            rawUrls: List<String>?, context: VastAdContext?,
        ) {
            try {
                if (rawUrls.isNullOrEmpty()) return
                // A null context is replaced with a default VastAdContext before the macros are
                // replaced.
                val urls = VastMacros.replaceMacrosInUrls(rawUrls, context ?: VastAdContext())
                urls.forEach { url ->
                    ThreadManager.sdkIOScope.launch { url.fire() }
                }
            } catch (_: Throwable) { }
        }
    }

    fun sendErrorUrls(errorUrls: List<String>, code: Int, context: VastAdContext) {
        try { // Fire error URLs with specific error code
            // The error code is added to a context built from the given one, and each URL is fired
            // with that context.
            val errorContext = VastAdContext.withErrorCode(context, code)
            errorUrls.forEach { url ->
                ThreadManager.sdkIOScope.launch { url.fire(errorContext) }
            }
        } catch (_: Throwable) { }
    }
}
