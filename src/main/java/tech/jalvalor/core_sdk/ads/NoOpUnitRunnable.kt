/*
 * Invoking this object has no effect; it fills () -> Unit slots.
 */
package tech.jalvalor.core_sdk.ads

object NoOpUnitRunnable : () -> Unit {
    operator override fun invoke() {}
}
