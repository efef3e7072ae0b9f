package tech.jalvalor.core_sdk.ads

/**
 * Empty callback used where completion needs no action.
 */
internal object EmptyUnitAction : Function0<Unit> {
    override fun invoke() {}
}
