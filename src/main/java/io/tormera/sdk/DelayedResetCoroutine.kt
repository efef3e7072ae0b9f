/*
 * When invoked, waits one second and then hides the owner's loading indicator by setting
 * loadingVisible to false.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

@Suppress("FunctionName")
internal class DelayedResetCoroutine(
    private val owner: AdViewModel,
) {
    suspend operator fun invoke() {
        // If the calling coroutine is cancelled during this delay, loadingVisible stays unchanged.
        delay(1_000L)
        owner.logger.d("Set loadingVisible -> false")
        owner.loadingVisible.value = false
    }
}
