/*
 * Click handler for the fullscreen ad. When the product card is enabled, it sets the given state
 * to true and calls displayAd. Otherwise it calls show. Both paths pass the activity and
 * AdSize.FULLSCREEN.
 */
package io.tormera.sdk.open.ads

import androidx.compose.runtime.MutableState
import io.tormera.sdk.AdSize
import io.tormera.sdk.StoreProductCard

internal class FullscreenClickAction(
    private val config: StoreProductCard,
    private val activity: AdActivity,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (config.isEnabled) {
            state.value = true
            with(activity) {
                viewModel.displayAd(this, AdSize.FULLSCREEN)
            }
        } else {
            with(activity) {
                viewModel.show(this, AdSize.FULLSCREEN)
            }
        }
    }
}
