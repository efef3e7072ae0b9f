/*
 * Forwards leaving the ad to the view model's onClaimLater, passing the activity.
 */
package io.tormera.sdk.open.ads

internal class OnAdLeaveAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.onClaimLater(this)
        }
    }
}
