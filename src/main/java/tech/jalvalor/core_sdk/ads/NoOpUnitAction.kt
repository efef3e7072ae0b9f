/*
 * Shared stateless callback; invoking it does nothing and returns Unit.
 */
package tech.jalvalor.core_sdk.ads

internal object NoOpUnitAction : Function0<Unit> {
    override fun invoke() {}
}
