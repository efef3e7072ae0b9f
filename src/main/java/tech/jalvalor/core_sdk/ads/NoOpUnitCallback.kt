/*
 * Empty () -> Unit, passed where no success callback is wanted.
 */
package tech.jalvalor.core_sdk.ads

object NoOpUnitCallback : () -> Unit {
    operator override fun invoke() {}
}
