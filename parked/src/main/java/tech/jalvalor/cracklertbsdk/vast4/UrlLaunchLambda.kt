/*
 * Follows the same ping path as the macro-filling variant, but sends the URL exactly as given. A
 * non-empty URL goes to RetryingUrlPinger on the SDK IO scope with a fresh attempt counter, and
 * any thrown error is swallowed.
 */
package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.trackers.RetryingUrlPinger

internal class UrlLaunchLambda(
    private val url: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val resolved = url
            if (!resolved.isNullOrEmpty()) {
                val attempts = Ref.IntRef()
                ThreadManager.sdkIOScope.launch(block = RetryingUrlPinger(resolved, attempts, 2))
            }
        } catch (e: Throwable) {
            // Tracking failures are ignored.
        }
    }
}
