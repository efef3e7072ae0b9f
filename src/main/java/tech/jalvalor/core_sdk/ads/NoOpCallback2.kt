/*
 * Callback that does nothing, for places needing a () -> Unit.
 */
package tech.jalvalor.core_sdk.ads

object NoOpCallback2 : () -> Unit {
    operator override fun invoke() {}
}
