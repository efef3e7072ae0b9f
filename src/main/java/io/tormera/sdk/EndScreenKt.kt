/*
 * Builds a full-screen end screen over a semi-transparent backdrop, with the product's icon, store
 * name and install button, plus either a claim-reward button or a delayed close button.
 * showEndScreen picks sizes and placement from isTablet and isLandscape, and passes claim,
 * install, privacy and close clicks straight to the caller's callbacks. When showAppSheet is set,
 * it asks AppSheetDisplayController for a sheet and falls back to hiding it and installing when
 * none is returned. showEndScreen calls showCloseButton in its non-claim branch; that button keeps
 * a remembered countdown timer and appears when the timer finishes, running only while its
 * isOnline flag is true. Both corner overlays keep their own safe-area Rect, which avoidCutout can
 * replace through a callback.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
internal fun showEndScreen(
    fullscreenUIManager: FullscreenUiManager,
    content: StoreProductCard,
    appSheetDisplayController: AppSheetDisplayController,
    isInstallEnabled: Boolean,
    isOnline: Boolean,
    onShowPrivacy: () -> Unit,
    onClose: () -> Unit,
    onClaimLaterClick: () -> Unit,
    onInstallClick: () -> Unit,
    showAppSheet: Boolean,
    onAppSheetHide: () -> Unit
) {
    //--------------------------------------------------------------------------------------------------------------------------------------------------- Content
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background.copy(alpha = 0.75f))
    ) {
        val isTablet = isTablet()
        val isLandscape = isLandscape()
        val alphaAnimation = remember {
            mutableStateOf(false)
        }
        // Keyed on Unit, so this runs once while the screen stays in composition. The flag turns
        // true 100 ms after first composition, and FadeAnimation then fades everything in over 600
        // ms. Recompositions do not replay the fade.
        LaunchedEffect(Unit) {
            delay(100)
            alphaAnimation.value = true
        }

        FadeAnimation(visible = alphaAnimation.value, durationMillis = 600) {

            //--------------------------------------------------------------------------------------------------------------------------------------------------- Install
            Box {
                // The background offset checks landscape first, so a tablet in landscape also gets
                // 100dp. A tablet in portrait gets 0dp and a phone in portrait gets -50dp.
                EndScreenBackground(
                    modifier = Modifier.offset(y = (if (isLandscape) 100 else if (isTablet) 0 else -50).dp)
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // Weight 1f makes this column take all height left over by the landscape claim
                    // button below it. Spacing is 60dp on any tablet, 40dp on a phone in portrait
                    // and 16dp on a phone in landscape.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(if (isTablet) 40.dp else 30.dp),
                        verticalArrangement = Arrangement.spacedBy(
                            if (isTablet) 60.dp
                            else if (!isLandscape) 40.dp
                            else 16.dp,
                            Alignment.CenterVertically
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (content.icon != null) {
                            // The icon is 180dp on tablets, 100dp on phones in landscape and 110dp
                            // on phones in portrait. Without an icon, the name and install button
                            // keep the same spacing and simply move up.
                            Image(
                                bitmap = content.icon!!,
                                contentDescription = "End Screen App Icon",
                                modifier = Modifier
                                    .size(
                                        if (isTablet) 180.dp
                                        else if (isLandscape) 100.dp
                                        else 110.dp
                                    )
                                    .clip(RoundedCornerShape(6.dp))
                            )
                        }
                        Text(
                            text = content.storeProduct.storeName,
                            color = MaterialTheme.colors.onSecondary,
                            fontSize = scaledTextSize(
                                if (isTablet) 45.sp
                                else if (isLandscape) 25.sp
                                else 26.sp
                            ),
                            fontWeight = FontWeight.Bold,
                            lineHeight = scaledTextSize(if (isTablet) 50.sp else 32.sp),
                            letterSpacing = defaultLetterSpacing(),
                            textAlign = TextAlign.Center
                        )
                        // The enabled flag only greys out the button. Clicks still go to
                        // onInstallClick, the same callback the app sheet receives.
                        installButton(
                            modifier = Modifier
                                .height(if (isTablet) 70.dp else 55.dp)
                                .testTag("endScreenInstallButton_AdActivity"),
                            onClick = onInstallClick,
                            enabled = isInstallEnabled,
                            text = LocalContext.current.resources.getString(R.string.install)
                        )
                    }

                    // In landscape on phones the claim button sits under the content
                    if (!content.isEnabled && content.isVisible && !isTablet && isLandscape) {
                        // The button is a child of the outer Column, below the weighted column,
                        // and is capped at 340dp wide. Like the portrait variant, it shows
                        // rewardCount as a counter.
                        actionButton(
                            modifier = Modifier
                                .testTag("claimLaterLandscapeButton_AdActivity")
                                .align(Alignment.CenterHorizontally)
                                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 20.dp)
                                .width(340.dp),
                            onClick = onClaimLaterClick,
                            text = stringResource(R.string.claim_reward_online),
                            style = ButtonStyle.PRIMARY,
                            counter = content.rewardCount,
                            showCounter = true
                        )
                    }
                }

                // The claim button and the close button exclude each other. The claim button
                // appears only when content is not enabled but is visible. In every other case,
                // including enabled content, the close button is shown instead.
                if (!content.isEnabled && content.isVisible) {
                    // Phones in landscape already got the claim button inside the column layout.
                    // This branch keeps it from being drawn a second time at the bottom of the
                    // box.
                    if (!isTablet && isLandscape) {
                        // Already shown in the column above
                    } else {
                        val claimModifier = Modifier
                            .testTag("claimLaterPortraitButton_AdActivity")
                            .align(Alignment.BottomCenter)
                            .padding(horizontal = 40.dp, vertical = 30.dp)
                        // Tablets use a fixed 390dp width. Phones fill the width left inside the
                        // 40dp side padding.
                        actionButton(
                            modifier = if (isTablet) claimModifier.width(390.dp) else claimModifier.fillMaxWidth(),
                            onClick = onClaimLaterClick,
                            text = stringResource(R.string.claim_reward_online),
                            style = ButtonStyle.PRIMARY,
                            counter = content.rewardCount,
                            showCounter = true
                        )
                    }
                } else {
                    // The close button's timer runs while online and no app sheet covers the screen
                    // (it was given !isOnline, so an online end screen never showed its close button).
                    showCloseButton(
                        fullscreenUIManager = fullscreenUIManager,
                        isOnline = isOnline && !showAppSheet,
                        onClick = onClose
                    )
                }

                // Horizontal margin is 0 only when the bottom claim button is shown in portrait;
                // otherwise it is 30 on tablets and 20 on phones. For example, a phone in
                // landscape with a claim button gets 20 horizontally and 10 vertically.
                val horizontalMargin =
                    if (!content.isEnabled && content.isVisible && !isLandscape) 0
                    else if (isTablet) 30
                    else 20
                val verticalMargin =
                    if (isTablet) 30
                    else if (isLandscape) 10
                    else 20
                // remember has no key, so the Rect is built from the margins of the first
                // composition. After that, only the avoidCutout callback replaces it.
                val safeArea = remember {
                    mutableStateOf(Rect(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin))
                }
                // The bottom-left overlay holds the no-connection icon and the privacy info
                // button, both at 0.4 alpha. rectPadding reads the same safe-area state that
                // avoidCutout may update.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .rectPadding(safeArea.value)
                        .avoidCutout(safeArea.value, fullscreenUIManager, remember(safeArea) { { safeArea.value = it } }),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The no-connection icon is tied only to content.isEnabled, not to isOnline.
                    if (!content.isEnabled) {
                        Icon(
                            painter = painterResource(R.drawable.no_connection),
                            contentDescription = "End Screen Icon No Connection",
                            modifier = Modifier
                                .alpha(0.4f)
                                .testTag("endScreenWifiIcon_AdActivity")
                        )
                    }
                    iconActionButton(
                        modifier = Modifier
                            .alpha(0.4f)
                            .testTag("endScreenInfoButton_AdActivity"),
                        onClick = onShowPrivacy,
                        iconResId = R.drawable.info
                    )
                }

                if (showAppSheet) {
                    // The hide callback is wrapped in remember keyed on onAppSheetHide. The sheet
                    // gets the same lambda instance across recompositions until the caller passes
                    // a different callback.
                    val appSheet = appSheetDisplayController.rememberAppSheet(
                        AppSheetSource.AD_COMPLETION_SCREEN,
                        AppSheetProduct(
                            content.storeProduct.productId,
                            content.storeProduct.storeName,
                            content.storeProduct.details
                        ),
                        fullscreenUIManager,
                        onInstallClick,
                        remember(onAppSheetHide) { { onAppSheetHide() } }
                    )
                    if (appSheet != null) {
                        appSheet()
                    } else {
                        // No app sheet available: hide it and fall back to a direct install
                        onAppSheetHide()
                        // With install disabled, the fallback only hides the sheet and does not
                        // trigger any install.
                        if (isInstallEnabled) {
                            onInstallClick()
                        }
                    }
                }
            }
        }
    }
}

/**
 * The button is pinned to the top-end corner of the enclosing Box.
 */
@Composable
internal fun BoxScope.showCloseButton(
    fullscreenUIManager: FullscreenUiManager,
    isOnline: Boolean,
    onClick: () -> Unit
) {
    val isTablet = isTablet()
    val configuration = LocalConfiguration.current
    // lastOrientation is overwritten on every composition. So orientationChanged is true only on
    // the first composition after the configuration orientation differs from the one stored.
    val lastOrientation = remember { mutableStateOf(configuration.orientation) }
    val orientationChanged = lastOrientation.value != configuration.orientation
    lastOrientation.value = configuration.orientation

    // The default safe area is 30 on every side for tablets and 20 for phones.
    val min = if (isTablet) 30 else 20
    val defaultSafeArea = Rect(min, min, min, min)
    val safeArea = remember { mutableStateOf(defaultSafeArea) }
    // After a rotation, the safe area goes back to the defaults, dropping any Rect set by
    // avoidCutout for the previous orientation.
    if (orientationChanged) {
        safeArea.value = defaultSafeArea
    }
    val isVisible = remember {
        mutableStateOf(false)
    }
    // The close button appears once the timer has run out
    val timer = remember {
        // The timer is remembered with 4000L and is never recreated. Its progress therefore
        // survives recompositions and repeated start and pause calls. Its onFinish only flips
        // isVisible, so the button stays visible from then on.
        mutableStateOf(CountdownTimer(4000L, onFinish = { isVisible.value = true }))
    }
    // The effect restarts whenever isOnline changes. It calls start on true and pause on false, so
    // the countdown runs only while the flag is true.
    LaunchedEffect(isOnline) {
        if (isOnline) {
            timer.value.start()
        } else {
            timer.value.pause()
        }
    }

    FadeAnimation(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .rectPadding(safeArea.value)
            .avoidCutout(safeArea.value, fullscreenUIManager, remember(safeArea) { { safeArea.value = it } }),
        visible = isVisible.value,
        durationMillis = 500
    ) {
        // The button is composed inside FadeAnimation and fades in over 500 ms once isVisible
        // becomes true.
        iconActionButton(
            modifier = Modifier.testTag("closeButton_AdActivity"),
            onClick = onClick,
            iconResId = R.drawable.close
        )
    }
}
