/*
 * Suspending step that waits 1500 milliseconds and then sets the given Compose state to false.
 */
package io.tormera.sdk.open.ads

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class DelayedHideCoroutine(private val state: MutableState<Boolean>) {
    suspend operator fun invoke() {
        delay(1500)

        state.value = false
    }
}
