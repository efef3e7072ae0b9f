package tech.jalvalor.core_sdk.ads

/**
 * Shared no-op action; invoking it has no effect and holds no state.
 */
internal object EmptyUnitAction : () -> Unit {
    override fun invoke() {
        // No operation performed
    }
}
