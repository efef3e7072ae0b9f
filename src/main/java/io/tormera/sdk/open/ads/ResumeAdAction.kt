/*
 * Pauses the view model and then sets loadingVisible to true, the same two steps as
 * PauseAndShowAction.
 */
package io.tormera.sdk.open.ads

internal class ResumeAdAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.pause()
            viewModel.loadingVisible.value = true
        }
    }
}
