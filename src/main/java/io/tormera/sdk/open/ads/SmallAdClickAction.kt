/*
 * Click handler for the small ad that branches on the AppInstallMeta captured at construction, not
 * on the view model's current one.
 */
package io.tormera.sdk.open.ads

import androidx.compose.runtime.MutableState
import io.tormera.sdk.AdSize
import io.tormera.sdk.AppInstallMeta

internal class SmallAdClickAction(
    private val adState: AppInstallMeta,
    private val activity: AdActivity,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When online, it sets the state to true and calls displayAd; when offline, it only calls
        // show. Both paths use AdSize.SMALL.
        if (adState.isOnline) {
            state.value = true
            with(activity) {
                viewModel.displayAd(this, AdSize.SMALL)
            }
        } else {
            with(activity) {
                viewModel.show(this, AdSize.SMALL)
            }
        }
    }
}
