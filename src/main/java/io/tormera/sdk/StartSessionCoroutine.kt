/*
 * Marks the session as started and no longer pending, then launches onSessionStarted in a new
 * scope on session.scope() without waiting for it to finish.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal class StartSessionCoroutine(
    private val session: AdSessionController
) {
    suspend operator fun invoke() {
        session.pending = false
        session.started = true

        CoroutineScope(session.scope()).launch { session.onSessionStarted() }
    }
}
