/*
 * Resumes the view model and then sets endScreenVisible to false.
 */
package io.tormera.sdk.open.ads

internal class ResetLoadingAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.resume()
            viewModel.endScreenVisible.value = false
        }
    }
}
