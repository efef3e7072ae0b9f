/*
 * Composable that fades an icon skip button into the top-end corner of its box. The button is
 * inset by padding kept in remembered state, and avoidCutout can replace that padding through its
 * callback. When the orientation changes, the padding goes back to its starting value so that it
 * can be worked out again for the new layout.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag

@Composable
internal fun BoxScope.SkipButtonOverlay(
    fullscreenUIManager: FullscreenUiManager,
    labelResId: Int,
    iconResId: Int,
    onClick: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    val currentOrientation = configuration.orientation
    // Remembered across recompositions, so on the first recomposition after a rotation it differs
    // from the current orientation. It is then overwritten, so later recompositions see no change.
    val previousOrientation = remember { mutableStateOf(configuration.orientation) }
    val reset = previousOrientation.value != currentOrientation
    previousOrientation.value = currentOrientation

    // The starting inset is the same on all four sides: 20 on tablets and 10 otherwise.
    val initialValue = if (isTablet()) 20 else 10
    val initialCutoutPadding = Rect(initialValue, initialValue, initialValue, initialValue)
    val cutoutPadding = remember { mutableStateOf(initialCutoutPadding) }

    // The padding starts over after an orientation change.
    if (reset) cutoutPadding.value = initialCutoutPadding

    var isVisible by remember { mutableStateOf(false) }
    // The button starts hidden and is made visible once after it enters composition, so the 500 ms
    // fade plays on entry; the Unit key stops the effect from relaunching on recomposition.
    LaunchedEffect(key1 = Unit) { isVisible = true }
    FadeAnimation(
        Modifier
            .align(alignment = Alignment.TopEnd)
            .rectPadding(cutoutPadding.value)
            .avoidCutout(cutoutPadding.value, fullscreenUIManager) { cutoutPadding.value = it },
        visible = isVisible,
        durationMillis = 500
    ) {
        iconActionButton(
            modifier = Modifier.testTag("skipButton_ClaimRewardScreen"),
            onClick = onClick,
            iconResId = iconResId,
        )
    }
}
