/*
 * Starts ShowAdCoroutine for the activity and its view model in a new main-dispatcher coroutine,
 * and returns without waiting for it to finish.
 */
package io.tormera.sdk.open.ads

import io.tormera.sdk.ShowAdCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LaunchAdCoroutineAction(private val activity: AdActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            CoroutineScope(Dispatchers.Main).launch {
                ShowAdCoroutine(this@with, viewModel).invoke()
            }
        }
    }
}
