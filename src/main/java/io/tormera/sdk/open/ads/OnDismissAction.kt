/*
 * Sets loadingVisible to false and then resumes the view model, undoing both steps of
 * PauseAndShowAction.
 */
package io.tormera.sdk.open.ads

internal class OnDismissAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.loadingVisible.value = false
            viewModel.resume()
        }
    }
}
