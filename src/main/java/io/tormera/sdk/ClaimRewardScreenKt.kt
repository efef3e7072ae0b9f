/*
 * Renders the claim-reward card: a title, an icon, a subtitle and a badged button, with sizes
 * chosen by tablet and landscape checks. A click latches a pressed look on the button, and a keyed
 * effect clears it 1.5 seconds after the reward dialog first becomes visible. Visibility from the
 * previous composition is kept so that only the change from hidden to shown counts.
 */
package io.tormera.sdk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
internal fun ClaimRewardScreen(
    shouldShowClaimRewardDialog: Boolean,
    content: ClaimRewardViewState,
    isViewClicked: MutableState<Boolean>,
    onClaimButtonClick: () -> Unit,
) {
    // Latches the click: once either flag is true, the internal flag stays true across
    // recompositions until the effect below resets it, even if isViewClicked turns false first.
    val isClaimButtonClickedInternal = remember { mutableStateOf(false) }
    isClaimButtonClickedInternal.value = isViewClicked.value || isClaimButtonClickedInternal.value

    val wasDialogVisible = remember { mutableStateOf(false) }
    // True only in the composition where the dialog changes from hidden to shown while a click is
    // latched. For example, previous visibility false, now true and clicked true gives true, and
    // the next composition gives false again.
    val shouldRemoveClicked =
        !wasDialogVisible.value && shouldShowClaimRewardDialog && isClaimButtonClickedInternal.value
    // Keyed on that boolean, the effect restarts whenever it flips, and it also runs once at first
    // composition. When the key drops back to false on the next composition, that restart cancels
    // the first wait and starts a new 1500 ms wait. Each run that completes clears both the
    // internal and the caller's click flags.
    LaunchedEffect(shouldRemoveClicked) {
        delay(1500L)
        isClaimButtonClickedInternal.value = false
        isViewClicked.value = false
    }
    // This is stored after shouldRemoveClicked is computed so that the check sees the previous
    // composition's visibility. Storing it earlier would keep the key false.
    wasDialogVisible.value = shouldShowClaimRewardDialog

    val isTablet = isTablet()
    // Landscape is treated as limited height: on phones it reduces the bottom padding and narrows
    // the button.
    val isSmallHeight = isLandscape()
    Column(
        modifier =
            Modifier.padding(
                start = 30.dp,
                top = if (isTablet) 30.dp else 20.dp,
                end = 30.dp,
                bottom = if (isSmallHeight && !isTablet) 20.dp else 30.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(if (isTablet) 30.dp else 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = content.title,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colors.onSecondary,
            fontSize = scaledTextSize(if (isTablet) 32.sp else 22.sp),
            fontWeight = FontWeight.Bold,
            letterSpacing = defaultLetterSpacing(),
            textAlign = TextAlign.Center,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DynamicImage(content.icon)
        }
        Text(
            text = content.subtitle,
            color = MaterialTheme.colors.onSecondary,
            fontSize = scaledTextSize(if (isTablet) 22.sp else 16.sp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = scaledTextSize(if (isTablet) 28.sp else 20.sp),
            letterSpacing = defaultLetterSpacing(),
        )
        // Width rule: tablets get 390 dp, non-tablet landscape gets 340 dp, and every other case
        // fills the width. The test tag lets UI tests find the button.
        Modifier
            .align(Alignment.CenterHorizontally)
            .run {
                when {
                    isTablet -> width(390.dp)
                    isSmallHeight -> width(340.dp)
                    else -> fillMaxWidth()
                }
            }
            .testTag("installButton_ClaimRewardScreen")
            .let {
                BadgedButton(
                    modifier = it,
                    active = true,
                    onClick = onClaimButtonClick,
                    isClicked = isClaimButtonClickedInternal.value,
                    label = content.buttonLabel,
                    badge = content.badge,
                )
            }
    }
}
