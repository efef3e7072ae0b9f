/*
 * Retry callback that calls the view model's onSkipClick and nothing more.
 */
package io.tormera.sdk.open.ads

internal class OnRetryClick(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.onSkipClick()
        }
    }
}
