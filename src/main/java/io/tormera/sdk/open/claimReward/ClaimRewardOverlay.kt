/*
 * Draws the claim reward sheet as a composable that is called with an animated visibility scope.
 * It reads the activity's view model for tap-to-close, connectivity, claim status and the reward
 * timer. The content-visible flag shows a loading indicator that clears itself after three
 * seconds. The lifecycle event passed in decides whether the claim dialog mode is on. The close
 * overlay either cancels a running reward timer or claims the next reward.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import io.tormera.sdk.ClaimRewardScreen
import io.tormera.sdk.R
import io.tormera.sdk.ClaimStatus
import io.tormera.sdk.ClaimRewardViewState
import io.tormera.sdk.LoadingIndicator
import io.tormera.sdk.SkipButtonOverlay
import io.tormera.sdk.fullscreenCta
import io.tormera.sdk.isLandscape
import io.tormera.sdk.isTablet
import java.io.Serializable
import kotlinx.coroutines.delay

/**
 * Content of the claim reward sheet: a loading indicator shown for a few seconds, the claim screen
 * and, unless the claim status is NONE, the skip button overlay.
 */
internal class ClaimRewardOverlay(
    private val activity: ClaimRewardActivity,
    private val onClose: () -> Unit,
    private val lifecycleEvent: Lifecycle.Event,
    private val contentVisible: MutableState<Boolean>,
    private val screenState: ClaimRewardViewState,
    private val closeVisible: MutableState<Boolean>,
): Serializable {
    
        @Composable
        operator fun invoke(scope: AnimatedVisibilityScope) {
            // Tapping anywhere in this rounded box, drawn over the background colour at 75% alpha,
            // calls onClose only when the view model's closeOnTap is set.
            Box(
                Modifier
                    .testTag("claimFullscreenArea_ClaimRewardScreen")
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(MaterialTheme.colors.background.copy(0.75f))
                    .fullscreenCta { if (activity.viewModel.closeOnTap) onClose() }
            ) {
                val fullScreen = listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP)
                // True only when the last lifecycle event is ON_PAUSE or ON_STOP. For ON_RESUME,
                // ON_START or any other event the claim screen gets false.
                val isFullscreen = fullScreen.contains(lifecycleEvent)
                if (contentVisible.value) {
                    // Keyed on Unit, this effect starts once when the indicator enters composition
                    // and clears the flag after 3000 ms, which removes the indicator. If the flag
                    // turns false sooner, the effect leaves composition and is cancelled before it
                    // can write.
                    LaunchedEffect(Unit) {
                        delay(3000);
                        contentVisible.value = false
                    }
                    // Vertical offset in dp for the indicator: in portrait it is 250 on tablets
                    // and 150 otherwise, in landscape it is 200 on tablets and 80 otherwise. For
                    // example, a landscape phone shifts the indicator down by 80 dp.
                    val portraitHeight = if (!isLandscape()) { if (isTablet()) 250 else 150
                    } else { if (isTablet()) 200 else 80}
                    LoadingIndicator(
                        Modifier
                            .matchParentSize()
                            .offset(y = portraitHeight.dp)
                    )
                }
                // Drawn after the indicator inside the Box, so it sits above the indicator while
                // both are visible.
                ClaimRewardScreen(
                    shouldShowClaimRewardDialog = isFullscreen,
                    content = screenState,
                    isViewClicked = closeVisible,
                    onClaimButtonClick = { onClose() })

                // Without a connection the status falls back to CLOSE
                if (activity.viewModel.run { if (isOnline()) claimStatus else mutableStateOf(ClaimStatus.CLOSE) }.value != ClaimStatus.NONE)
                    // The close button, over the screen while offline.
                    SkipButtonOverlay(
                        activity.immersiveController,
                        R.string.close_ad,
                        R.drawable.close,
                        onClick = {
                            val viewModel = activity.viewModel
                            if (viewModel.rewardTimer != null) {
                                // While a reward timer exists, the button cancels it and sets
                                // isShowing to the current isOnline result instead of claiming.
                                // With no timer it claims the next reward for the activity.
                                viewModel.cancelRewardTimer()
                                viewModel.isShowing.value = viewModel.isOnline()
                            } else viewModel.claimNextReward(activity)
                        }
                    )
            }
        }
}
