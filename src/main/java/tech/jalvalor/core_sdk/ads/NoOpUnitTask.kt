/*
 * Stateless () -> Unit whose invoke body is empty, used as a placeholder.
 */
package tech.jalvalor.core_sdk.ads

object NoOpUnitTask : () -> Unit {
    operator override fun invoke() {}
}
