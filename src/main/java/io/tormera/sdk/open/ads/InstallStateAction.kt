/*
 * Sets the given Compose state to true only when the view model's current install meta is online,
 * and otherwise leaves it unchanged.
 */
package io.tormera.sdk.open.ads

import androidx.compose.runtime.MutableState

internal class InstallStateAction(
    private val activity: AdActivity,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            if (viewModel.getAppInstallMeta().value.isOnline) state.value = true
        }
    }
}
