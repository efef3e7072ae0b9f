/*
 * Callback that sets the ad activity view model's canSkip state to false.
 */
package io.tormera.sdk.open.ads

internal class ClearPendingAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.canSkip.value = false
        }
    }
}
