/*
 * Callback that does nothing; FallbackRequest passes it as the load callback.
 */
package tech.jalvalor.core_sdk.ads

internal object NoOpAction2 : () -> Unit {

    override fun invoke() {}

}
