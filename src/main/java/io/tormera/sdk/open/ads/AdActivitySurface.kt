/*
 * Draws the ad screen for AdActivity: the ad media centred through SurfaceHost, a
 * FullscreenOverlay for non-fullscreen view types, then a small install button or an end screen
 * chosen by the view type in the view model's install metadata, with up to three confirmation
 * dialogs layered above. Taps on the whole area and on each control go to AdActivity methods,
 * several of which receive visibleState along with the event. The same visibleState feeds the
 * delayed-hide effect that depends on the lifecycle event. Dialog visibility comes from view model
 * flags.
 */
package io.tormera.sdk.open.ads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import io.tormera.sdk.AdSize.FULLSCREEN
import io.tormera.sdk.AdSize.SMALL
import io.tormera.sdk.R
import io.tormera.sdk.SmallInstallButton
import io.tormera.sdk.StoreProductCard
import io.tormera.sdk.showEndScreen
import io.tormera.sdk.SurfaceHost
import io.tormera.sdk.isLargeScreen
import io.tormera.sdk.fullscreenCta
import io.tormera.sdk.AppSheetDisplayController
import io.tormera.sdk.FullscreenOverlay
import io.tormera.sdk.ConfirmationDialog
import io.tormera.sdk.CloseConfirmation

@Composable
internal fun AdActivitySurface(
    activity: AdActivity,
    visibleState: MutableState<Boolean>,
    lifecycleEvent: Lifecycle.Event,
    posterImage: MutableState<ImageBitmap?>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background,
    ) {
        // The whole area is tappable through fullscreenCta, so a tap anywhere not consumed by a
        // child reaches onAdAreaClick.
        Box(
            modifier = Modifier
                .testTag("adFullscreenArea_AdActivity")
                .fullscreenCta { activity.onAdAreaClick(visibleState) },
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                SurfaceHost(
                    Modifier.align(Alignment.Center),
                    activity.viewModel,
                    lifecycleEvent,
                )
            }

            // Read once per composition; the overlay check and the view-type branch below both use
            // this same snapshot.
            val state = activity.viewModel.getAppInstallMeta().value

            // FULLSCREEN skips the overlay; that branch instead passes backPressHandler to
            // showEndScreen.
            if (state.viewType != FULLSCREEN) {
                FullscreenOverlay(
                    activity.backPressHandler,
                    activity.viewModel.canSkip.value,
                    state.isOnline,
                    activity::onCloseClick,
                    activity::onRetry,
                )
            }

            // Remembered across recompositions, so it holds whether the previous composition saw a
            // pause or stop event.
            val handleCloseDialog = remember { mutableStateOf(false) }

            // Restarts when the activity goes to the background while the ad is visible.
            LaunchedEffect(
                !handleCloseDialog.value &&
                    listOf(ON_PAUSE, ON_STOP).contains(lifecycleEvent) &&
                    visibleState.value,
            ) {
                // Because the key is a single Boolean, this block is cancelled and relaunched each
                // time that value flips, in either direction, not only when it becomes true.
                DelayedHideCoroutine(visibleState)()
            }

            // Written after the key above is built, so on the first composition with ON_PAUSE or
            // ON_STOP the key still sees false here and can be true; this write then triggers a
            // recomposition in which the key turns false.
            handleCloseDialog.value = listOf(ON_PAUSE, ON_STOP).contains(lifecycleEvent)

            // View types other than SMALL and FULLSCREEN add nothing beyond the host and overlay.
            when (state.viewType) {
                SMALL -> {
                    // On a large screen the margin is 30dp horizontal and 50dp vertical with 20dp
                    // inner padding; otherwise 10dp, 20dp and 10dp. The outer padding comes before
                    // the 40% alpha background, so the background sits inside the margin and the
                    // inner padding separates it from the button.
                    val largeScreen = isLargeScreen()
                    SmallInstallButton(
                        modifier = Modifier
                            .padding(
                                horizontal = if (largeScreen) 30.dp else 10.dp,
                                vertical = if (largeScreen) 50.dp else 20.dp,
                            )
                            .background(
                                MaterialTheme.colors.background.copy(alpha = 0.4f),
                                RoundedCornerShape(6.dp),
                            )
                            .padding(if (largeScreen) 20.dp else 10.dp)
                            .align(Alignment.BottomEnd),
                        icon = posterImage.value,
                        enabled = true,
                        onClick = { activity.onSmallAdClick(state, visibleState) },
                    )
                }

                FULLSCREEN -> {
                    // Built once here so the same card is both shown by the end screen and passed
                    // to onInstallClick.
                    // Offline, a rewarded ad's end screen offers to claim the reward later instead of
                    // the close button.
                    val storeProductCard = StoreProductCard(
                        isEnabled = state.isOnline,
                        isVisible = state.isClaimRewardOnlineEnabled,
                        icon = posterImage.value,
                        rewardCount = state.unclaimedRewards,
                        storeProduct = state.storeProduct,
                    )
                    // The app sheet is turned off here: no controller, showAppSheet false and a
                    // no-op hide callback.
                    showEndScreen(
                        fullscreenUIManager = activity.backPressHandler,
                        content = storeProductCard,
                        appSheetDisplayController = AppSheetDisplayController.None,
                        isInstallEnabled = true,
                        isOnline = state.isOnline,
                        onShowPrivacy = activity::onRetry,
                        onClose = { activity.onEndScreenClose() },
                        onClaimLaterClick = activity::onRewardClaimed,
                        onInstallClick = { activity.onInstallClick(storeProductCard, visibleState) },
                        showAppSheet = false,
                        onAppSheetHide = {},
                    )
                }

                else -> {}
            }
        }

        // The three dialogs are siblings composed after the ad Box, so they draw above it; each
        // follows its own view model flag, so more than one can appear together.
        if (activity.viewModel.skipDialogVisible.value) {
            ConfirmationDialog(
                stringResource(R.string.no_internet_connection_dialog_title),
                stringResource(R.string.no_internet_connection_dialog_message),
                stringResource(R.string.no_internet_connection_dialog_positive_button),
                stringResource(R.string.no_internet_connection_dialog_cancel_button),
                activity::onNoInternetRetry,
                activity::onNoInternetDismiss,
            )
        }

        if (activity.viewModel.showLoseRewardDialog.value) {
            ConfirmationDialog(
                stringResource(R.string.lose_reward),
                stringResource(R.string.watch_to_end),
                stringResource(R.string.continue_watching),
                stringResource(R.string.close_and_lose_reward),
                activity::onContinueWatching,
                activity::onCloseAndLoseReward,
            )
        }

        if (activity.viewModel.showCloseConfirmation.value) {
            CloseConfirmation(
                activity::onConfirmClose,
                activity::onCancelClose,
            )
        }
    }
}
