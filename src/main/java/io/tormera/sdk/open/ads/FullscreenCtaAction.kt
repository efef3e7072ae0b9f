/*
 * Handles the fullscreen call-to-action tap and does nothing unless the view model reports an ad
 * as displayed.
 */
package io.tormera.sdk.open.ads

import androidx.compose.runtime.MutableState
import io.tormera.sdk.AdSize
import io.tormera.sdk.ClickSource

internal class FullscreenCtaAction(
    private val activity: AdActivity,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            if (viewModel.isAdDisplayed) {
                if (viewModel.finished.value) viewModel.cancelPendingTimer()
                // The source is ENDSCREEN when the install meta's view type is FULLSCREEN, and
                // VIDEO otherwise.
                val clickSource =
                    if (viewModel.getAppInstallMeta().value.viewType == AdSize.FULLSCREEN)
                        ClickSource.FULLSCREEN_CTA_ENDSCREEN else ClickSource.FULLSCREEN_CTA_VIDEO
                viewModel.fullscreenBehaviour.show(this, clickSource)
                // Runs after the click is passed on and sets the state to true only when the
                // install meta is online.
                InstallStateAction(this, state).invoke()
            }
        }
    }
}
