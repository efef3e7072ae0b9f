/*
 * Resumes the view model and then sets skipDialogVisible to false.
 */
package io.tormera.sdk.open.ads

internal class ResetReadyAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.resume()
            viewModel.skipDialogVisible.value = false
        }
    }
}
