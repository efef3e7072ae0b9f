package tech.jalvalor.core_sdk.ads

object NoOpAction : () -> Unit {
    override fun invoke() {
        // No operation intentionally
    }
}
