/*
 * Close button handler that logs the ad id and cancels the pending timer, then branches on the
 * current install meta.
 */
package io.tormera.sdk.open.ads

internal class OnCloseClickAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            viewModel.logger.d("onCloseClick - adId = ${viewModel.adId}")
            viewModel.cancelPendingTimer()

            val meta = viewModel.getAppInstallMeta().value
            // When online, it sets claimedLater and finishes the activity directly; when offline,
            // onClaimLater handles the rest.
            if (meta.isOnline) {
                viewModel.claimedLater = true
                finish()
            } else {
                viewModel.onClaimLater(this)
            }
        }
    }
}
