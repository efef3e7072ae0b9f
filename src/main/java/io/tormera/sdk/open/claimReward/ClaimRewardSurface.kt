/*
 * Draws the claim-reward screen as a transparent full-screen surface whose column places an empty
 * weighted box above the animated ClaimRewardOverlay, so the overlay sits at the bottom. On top of
 * that column, while the view model's isShowing is true, it composes an app sheet for the first
 * reward. Hiding that sheet starts ClaimScreenShower on the IO dispatcher. With no reward it
 * instead runs ClaimScreenHider once from a LaunchedEffect.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import io.tormera.sdk.AnimatedOverlay
import io.tormera.sdk.AppSheetProduct
import io.tormera.sdk.AppSheetSource
import io.tormera.sdk.ClaimRewardViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun ClaimRewardSurface(
    activity: ClaimRewardActivity,
    onClick: () -> Unit,
    transitionState: MutableTransitionState<Boolean>,
    lifecycleEvent: Lifecycle.Event,
    isPressed: MutableState<Boolean>,
    layoutDirection: ClaimRewardViewState,
    pressedState: MutableState<Boolean>,
) {
    androidx.compose.material.Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Transparent,
    ) {
        Box(modifier = Modifier.background(Color.Transparent)) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With weight 1f this empty box takes all the height left after the overlay is
                // measured, which pushes the overlay to the bottom edge.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color.Transparent),
                ) {}
                // Visibility follows transitionState, and the overlay gets the same onClick that
                // the sheet below uses for its install button.
                AnimatedOverlay(visibleState = transitionState) {
                    ClaimRewardOverlay(
                        activity,
                        onClick,
                        lifecycleEvent,
                        isPressed,
                        layoutDirection,
                        pressedState,
                    ).invoke(this)
                }
            }
            activity.viewModel.run {
                // While isShowing is false, neither the sheet nor the hider is composed.
                if (isShowing.value) {
                    activity.immersiveController.also { immersiveController ->
                        val closeAdCallback: () -> Unit = {
                            CoroutineScope(Dispatchers.IO).launch {
                                // The shower is invoked with this coroutine's scope, so its work
                                // runs on Dispatchers.IO in a standalone scope not tied to the
                                // composition.
                                ClaimScreenShower(activity)(this)
                            }
                        }
                        // Shows the first reward's sheet, or closes the screen when there is none to show
                        rewards.firstOrNull()?.let { reward ->
                            communication.appSheetDisplayController.rememberAppSheet(
                                source = AppSheetSource.CLAIM_REWARD_SCREEN,
                                product = reward.advertising.targetApp.let { AppSheetProduct(it.storeId, it.storeName, null) },
                                fullscreenUIManager = immersiveController,
                                onInstallClick = onClick,
                                onHide = closeAdCallback,
                            )
                        }?.invoke() ?: LaunchedEffect(Unit) {
                            // This branch is reached when the chain above yields null, as with an
                            // empty reward list. The Unit key makes the hider run once for as long
                            // as this branch stays composed.
                            ClaimScreenHider(activity)(this)
                        }
                    }
                }
            }
        }
    }
}
