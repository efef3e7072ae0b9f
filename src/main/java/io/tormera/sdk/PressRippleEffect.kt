/*
 * Simulates a tap on the interaction source so attached indications show a ripple: it emits a
 * press at the origin, waits 100 ms, runs onPress, then releases that same press.
 */
package io.tormera.sdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

class PressRippleEffect(
    private val interactionSource: MutableInteractionSource,
    private val onPress: () -> Unit
) {
    suspend fun pressRipple() {
        val press = PressInteraction.Press(Offset.Zero)
        interactionSource.emit(press)
        delay(100)
        onPress()
        interactionSource.emit(PressInteraction.Release(press))
    }
}
