/*
 * Shows content in a white panel with rounded top corners that slides in from the bottom half a
 * second after first composition; a close button fades in after two seconds. Once that button is
 * visible, tapping it or the backdrop starts one shared close job, which slides the panel out,
 * waits for the exit animation and then calls onClose. The panel is as wide as the smaller screen
 * dimension, and insets reported through trackCutout pad the backdrop.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun showFullscreenOverlay(
    fullscreenUIManager: FullscreenUIManager,
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // Starts hidden so that the later switch to true plays the enter transition; remember keeps
    // the same state across recompositions.
    val visibleState = remember { MutableTransitionState(false) }

    // Hides the overlay, waits for the exit animation and then reports the close
    val closeAction = CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.LAZY) {
        // The job is lazy, so this runs only when start() is called; further start() calls on a
        // started job do nothing, so onClose fires once.
        visibleState.targetState = false
        // Matches the 500 passed to SlideInOutAnimation below.
        delay(500L)
        onClose()
    }

    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    // For example, 400×800 dp gives a 400 dp panel width in both portrait and landscape.
    val minScreenDimension = minOf(screenWidth, screenHeight)

    // A Unit key runs this once, on first composition, and not again on recomposition.
    LaunchedEffect(Unit) {
        delay(500L)
        visibleState.targetState = true
    }

    val isCloseShown = remember { mutableStateOf(false) }
    // Until this fires, backdrop taps are ignored.
    LaunchedEffect(Unit) {
        delay(2000L)
        isCloseShown.value = true
    }

    // On compact height the 40 dp top gap is dropped, so the panel can use the full height.
    val isCompactHeight = isCompactLayout()

    // Starts at zero on every side; the trackCutout callback replaces it, and the change
    // recomposes with new padding.
    val insets = remember { mutableStateOf(Rect(0, 0, 0, 0)) }

    Box(
        modifier = Modifier.Companion
            .fillMaxSize()
            .clickAction { if (isCloseShown.value) closeAction.start() }
            .paddingRect(insets.value)
            .trackCutout(insets.value, fullscreenUIManager) { insets.value = it }
    ) {

        SlideInOutAnimation(
            modifier = Modifier.Companion
                .padding(top = if (isCompactHeight) 0.dp else 40.dp)
                .align(Alignment.BottomCenter)
                .fillMaxHeight()
                .width(minScreenDimension),
            visible = visibleState,
            500
        ) {
            Box(
                modifier = Modifier.Companion
                    .clip(
                        RoundedCornerShape(
                            topStart = 20.dp,
                            topEnd = 20.dp
                        )
                    )
                    .background(Color.White)
            ) {
                content()

                // Declared after content, so it draws on top of it at the top-end corner.
                showCloseButton(
                    visible = isCloseShown.value,
                    onClick = { closeAction.start() }
                )
            }
        }
    }
}

@Composable
internal fun BoxScope.showCloseButton(
    visible: Boolean,
    onClick: () -> Unit
) {
    // Large screens get 15 padding and a 32 dp button; others get 10 and 27 dp.
    val isLarge = isLargeScreen()
    FadeAnimation(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .paddingRect((if (isLarge) 15 else 10).run { Rect(this, this, this, this) })
            .size(if (isLarge) 32.dp else 27.dp),
        visible = visible,
        500
    ) {
        iconActionButton(
            iconRes = R.drawable.baseline_close,
            onClick = onClick
        )
    }
}
