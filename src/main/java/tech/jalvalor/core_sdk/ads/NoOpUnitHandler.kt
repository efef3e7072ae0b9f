/*
 * Does nothing when invoked; serves as a placeholder () -> Unit.
 */
package tech.jalvalor.core_sdk.ads

object NoOpUnitHandler : () -> Unit {
    operator override fun invoke() {}
}
