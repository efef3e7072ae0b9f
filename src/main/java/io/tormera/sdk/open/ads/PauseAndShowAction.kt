/*
 * Pauses the view model and then sets loadingVisible to true; OnDismissAction reverses both steps.
 */
package io.tormera.sdk.open.ads

internal class PauseAndShowAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.pause()
            viewModel.loadingVisible.value = true
        }
    }
}
