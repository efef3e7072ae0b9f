/*
 * Wraps a no-argument callback so that it accepts a nullable ClaimRewardEvent, ignores it and runs
 * the callback.
 */
package io.tormera.sdk

internal class UnitFunction1Adapter(private val callback: () -> Unit) : (ClaimRewardEvent?) -> Unit {
    override fun invoke(p1: ClaimRewardEvent?) = callback()
}
