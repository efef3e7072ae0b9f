/*
 * Suspend callback that first refreshes the holder and then writes its currentState into state.
 */
package io.tormera.sdk

internal class StateRefreshLambda(private val stateHolder: AdStateHolder) : suspend () -> Unit {
    override suspend fun invoke() {
        stateHolder.refresh()
        stateHolder.state.value = stateHolder.currentState()
    }
}
