/*
 * Provides a shared no-argument callback whose invoke does nothing.
 */
package tech.jalvalor.core_sdk.ads

internal object AdViewNoOpCallback : () -> Unit {
    override fun invoke() {}
}
