/*
 * Refresh callback that only calls the view model's abort.
 */
package io.tormera.sdk.open.ads

internal class OnRefreshAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.abort()
        }
    }
}
