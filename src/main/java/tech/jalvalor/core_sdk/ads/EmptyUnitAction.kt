package tech.jalvalor.core_sdk.ads

/**
 * Empty callback used where completion needs no action.
 * Shared no-op action; invoking it has no effect and holds no state.
 */
internal object EmptyUnitAction : Function0<Unit> {
    override fun invoke() {}
}
