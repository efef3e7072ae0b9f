/*
 * Compose glue for the fullscreen ad. SurfaceHost embeds a SurfaceView driven by SurfaceCallback,
 * and turns lifecycle events into view model resume or pause calls. FullscreenOverlay lays out the
 * top controls: the skip button, the browser toolbar, and a column with an optional no-connection
 * icon and the info button. It moves these controls away from display cutouts and re-measures
 * their bounds after each rotation.
 */
package io.tormera.sdk

import android.graphics.Rect
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME

@Composable
internal fun SurfaceHost(modifier: Modifier, viewModel: AdViewModel, lifecycle: Lifecycle.Event) {
    val context = LocalContext.current
    // Holds the last event forwarded to the view model. It starts at ON_RESUME, so a first
    // ON_RESUME does not call resume().
    val lifecycleState = remember { mutableStateOf(ON_RESUME) }

    AndroidView(
        factory = {
            SurfaceView(context).also { surfaceView ->
                surfaceView.holder.addCallback(SurfaceCallback(viewModel, surfaceView))
            }
        },
        modifier = modifier,
        update = {
            if (!viewModel.endScreenVisible.value && !viewModel.loadingVisible.value) {
                // Only a change is forwarded. With RESUME then PAUSE then PAUSE, pause() runs
                // once.
                if (lifecycleState.value != lifecycle) {
                    lifecycleState.value = lifecycle
                    @Suppress("UNUSED_EXPRESSION")
                    when (lifecycle) {
                        ON_RESUME -> viewModel.resume()
                        ON_PAUSE -> viewModel.pause()
                        else -> {
                        }
                    }
                }
            }
            Unit
        })
}

/**
 * Draws the overlay controls; the callbacks and the Wi-Fi flag come from the caller.
 */
@Composable
internal fun FullscreenOverlay(
    fullscreenUIManager: FullscreenUiManager,
    controlsVisible: Boolean,
    isWifiConnected: Boolean,
    onSkipClick: () -> Unit,
    onPolicyClick: () -> Unit,
) {
    val isTablet = isLargeScreen()
    val configuration = LocalConfiguration.current
    // Remembers the orientation seen at the last composition, so a rotation is noticed exactly
    // once.
    val (orientation, setOrientation) = remember { mutableStateOf(configuration.orientation) }
    val isOrientationChanged = orientation != configuration.orientation

    // Storing the new orientation makes the next composition see no change.
    if (isOrientationChanged) setOrientation(configuration.orientation)

    val emptyRect = Rect(0, 0, 0, 0)
    // Each button keeps its own cutout bounds. avoidCutout gets the setter to store them, and
    // rectPadding offsets the button by them.
    val (skipButtonCutoutBounds, setSkipButtonCutoutBounds) = remember { mutableStateOf(emptyRect) }
    val (shareButtonCutoutBounds, setShareButtonCutoutBounds) = remember { mutableStateOf(emptyRect) }

    // Bounds measured in the old orientation no longer match the screen, so both are cleared and
    // measured again.
    if (isOrientationChanged) {
        setSkipButtonCutoutBounds(emptyRect)
        setShareButtonCutoutBounds(emptyRect)
    }

    // Tablets get 30dp horizontal and 40dp vertical padding, phones 20dp on each side.
    // SpaceBetween pushes the Row to the top.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(
                horizontal = (if (isTablet) 30 else 20).dp,
                vertical = (if (isTablet) 40 else 20).dp
            ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The skip button fades in and out over 500 ms as controlsVisible changes.
            FadeAnimation(
                modifier = Modifier
                    .rectPadding(skipButtonCutoutBounds)
                    .avoidCutout(skipButtonCutoutBounds, fullscreenUIManager, setSkipButtonCutoutBounds),
                visible = controlsVisible,
                durationMillis = 500,
            ) {
                iconActionButton(
                    modifier = Modifier
                        .alpha(0.7F)
                        .testTag("skipButton_AdActivity"),
                    onClick = onSkipClick,
                    iconResId = R.drawable.skip,
                )
            }
            BrowserToolbar()
            Column(
                modifier = Modifier
                    .rectPadding(shareButtonCutoutBounds)
                    .avoidCutout(shareButtonCutoutBounds, fullscreenUIManager, setShareButtonCutoutBounds),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The no-connection icon appears only when Wi-Fi is off, above the info button in
                // the same column.
                if (!isWifiConnected) {
                    Icon(
                        painter = painterResource(id = R.drawable.no_connection),
                        contentDescription = "Wifi Button No Connection",
                        modifier = Modifier
                            .alpha(0.4F)
                            .testTag("wifiIcon_AdActivity")
                    )
                }
                iconActionButton(
                    modifier = Modifier
                        .alpha(0.4F)
                        .testTag("infoButton_AdActivity"),
                    onClick = onPolicyClick,
                    iconResId = R.drawable.info
                )
            }
        }
    }
}
