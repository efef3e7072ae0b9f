package tech.jalvalor.core_sdk.ads

/**
 * Same role as NoOpAction, used where a completion callback is required.
 */
object NoOpCallback : () -> Unit {
    override fun invoke() {
        // No operation intentionally
    }
}
