/*
 * Empty callback, passed to app-open loads that need no notification.
 */
package tech.jalvalor.core_sdk.ads

object NoOpUnitListener : () -> Unit {
    operator override fun invoke() {}
}
