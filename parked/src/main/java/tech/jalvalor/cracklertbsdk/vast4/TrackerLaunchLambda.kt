/*
 * Runs as a coroutine block that fills VAST macros in a tracking URL from the ad context, then
 * hands the result to RetryingUrlPinger on the SDK IO scope. Any thrown error is swallowed, so
 * tracking never reaches the caller.
 */
package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.trackers.RetryingUrlPinger

internal class TrackerLaunchLambda(
    private val manager: VastUrlDispatcher,
    private val url: String,
    private val trackingParams: VastAdContext,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val resolved = runCatching {
                VastMacros.replaceMacros(url, VastMacros.buildMacroMap(trackingParams))
            }.getOrDefault(url) // macro expansion failures fall back to the raw URL
            // An empty expanded URL skips the ping entirely.
            if (!resolved.isNullOrEmpty()) {
                // A new counter is made for each ping and is shared only with its own pinger.
                val attempts = Ref.IntRef()
                // Runs on sdkIOScope, not on the scope this block receives.
                ThreadManager.sdkIOScope.launch(block = RetryingUrlPinger(resolved, attempts, 2))
            }
        } catch (e: Throwable) {
            // Tracking failures are ignored.
        }
    }
}
