package tech.jalvalor.core_sdk.ads

/**
 * Stateless shared no-op; invoking it changes nothing and returns Unit.
 */
internal object DefaultUnitAction : () -> Unit {
    override fun invoke() {
        // No operation performed
    }
}
