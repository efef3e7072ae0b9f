/*
 * Builds the SDK's Compose buttons. InstallButton and TypedButton both delegate to styledButton,
 * which resolves font size, shape and content padding, starts two looping float animations and
 * passes everything to ButtonContent for drawing inside a Material Button. Colours come from the
 * ButtonType ordinal through buttonBackgroundColor and buttonContentColor, which map the same
 * three ordinals. BadgedIconButton is separate: a square tap target around an IconButton image,
 * with a count badge that appears half a second after it first enters composition. Sizes switch
 * between two sets depending on ComposeModifiers.isCompact().
 */
package io.tormera.sdk

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared base for InstallButton and TypedButton. enabled, elevation, padding and fontWeight are
 * not read here; they go unchanged to ButtonContent along with the values computed below.
 */
@Composable
fun styledButton(
    modifier: Modifier,
    onClick: () -> Unit,
    fillWidth: Boolean = false,
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    rounded: Boolean = false,
    fontSize: TextUnit? = null,
    elevation: Dp = 10.dp,
    padding: Dp = 0.dp,
    fontWeight: FontWeight? = FontWeight.Bold,
    maxLines: Int? = null,
    enabled: Boolean = false,
) {
    val compact = ComposeModifiers.isCompact()
    // An explicit fontSize wins; otherwise compact layouts get 20.sp and others 17.sp, so
    // TypedButton on a compact screen renders at 20.sp.
    val resolvedFontSize = fontSize ?: if (compact) {
        20.sp
    } else {
        17.sp
    }
    // RoundedCornerShape(100) is a percentage, which gives rounded buttons fully curved ends;
    // otherwise corners are 6.dp.
    val shape = if (rounded) RoundedCornerShape(100) else RoundedCornerShape(6.dp)

    // Both animations below share this transition, so they start together and stay in phase: each
    // cycle waits 300 ms, then runs 900 ms, and restarts every 1200 ms.
    val infiniteTransition = rememberInfiniteTransition()
    // Grows from 0.6 to 1.8 while hoveredState shrinks from 0.6 to 0. The State objects, not their
    // values, are passed down, so the per-frame reads and the recomposition they trigger happen
    // inside ButtonContent rather than here.
    val pressedState = infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 900,
                delayMillis = 300,
                easing = LinearOutSlowInEasing
            ),
        )
    )
    val hoveredState = infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 0.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 900,
                delayMillis = 300,
                easing = LinearOutSlowInEasing
            ),
        )
    )

    val defaultPadding = ButtonDefaults.ContentPadding
    // Multi-line labels in a non-full-width button drop the horizontal content padding
    val zeroEndPadding = !fillWidth && maxLines != null && maxLines > 1
    // With fillWidth=false and maxLines=2 this gives 0.dp. Leaving maxLines null or setting it to
    // 1, or setting fillWidth=true, keeps the default end padding.
    val paddingEnd = if (zeroEndPadding) {
        0.dp
    } else {
        defaultPadding.calculateEndPadding(LayoutDirection.Ltr)
    }

    CompositionLocalProvider {
        // The two-argument PaddingValues is (horizontal, vertical), so paddingEnd applies to both
        // start and end, and the default top padding applies to top and bottom. Only
        // backgroundColor goes to buttonColors; contentColor is handled by ButtonContent.
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = backgroundColor
            ),
            contentPadding = PaddingValues(
                paddingEnd,
                defaultPadding.calculateTopPadding()
            )
        ) {
            ButtonContent(
                fillWidth = fillWidth,
                enabled = enabled,
                pressedState = pressedState,
                hoveredState = hoveredState,
                backgroundColor = backgroundColor,
                maxLines = maxLines,
                contentColor = contentColor,
                elevation = elevation,
                label = text,
                fontSize = resolvedFontSize,
                fontWeight = fontWeight,
                padding = padding,
                compact = compact,
                zeroEndPadding = zeroEndPadding,
            )
        }
    }
}

@Composable
fun buttonContentColor(type: ButtonType): Color {
    // Matches on ordinal rather than on the constant, so the order of ButtonType's constants
    // decides the colour, and any ordinal above 2 throws during composition. Pairs with
    // buttonBackgroundColor: 0 is onPrimary over primary, 1 is onSecondary over secondary, and 2
    // is onSurface over primaryVariant.
    return when (type.ordinal) {
        0 -> MaterialTheme.colors.onPrimary
        1 -> MaterialTheme.colors.onSecondary
        2 -> MaterialTheme.colors.onSurface
        else -> throw NoWhenBranchMatchedException()
    }
}

@Composable
fun InstallButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    fillWidth: Boolean = false,
    text: String,
) {
    // Overrides the base defaults with a larger font (24.sp compact, 18.sp otherwise), 2.dp
    // elevation, 10.dp padding and Medium weight. maxLines and enabled keep the base defaults, so
    // the full horizontal padding applies.
    val compact = ComposeModifiers.isCompact()
    val type = ButtonType.INSTALL
    styledButton(
        modifier = modifier,
        onClick = onClick,
        fillWidth = fillWidth,
        text = text,
        backgroundColor = buttonBackgroundColor(type),
        contentColor = buttonContentColor(type),
        fontSize = if (compact) 24.sp else 18.sp,
        elevation = 2.dp,
        padding = 10.dp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
fun TypedButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    fillWidth: Boolean = false,
    text: String,
    type: ButtonType,
    maxLines: Int? = null,
    enabled: Boolean = false,
) {
    // Keeps styledButton's defaults for font size, elevation and weight, so only the colours,
    // maxLines and enabled vary with the caller.
    styledButton(
        modifier = modifier,
        onClick = onClick,
        fillWidth = fillWidth,
        text = text,
        backgroundColor = buttonBackgroundColor(type),
        contentColor = buttonContentColor(type),
        maxLines = maxLines,
        enabled = enabled,
    )
}

@Composable
fun BadgedIconButton(
    modifier: Modifier? = Modifier,
    onClick: () -> Unit,
    badgeCount: Int = 0,
    iconRes: Int,
) {
    // Shared by the tap handler below and the IconButton, so presses emitted by hand drive the
    // IconButton's indication.
    val interactionSource = remember { MutableInteractionSource() }
    val scope = rememberCoroutineScope()
    Box(
        modifier = ComposeModifiers.onTap(
            (modifier ?: Modifier).size(if (ComposeModifiers.isCompact()) 60.dp else 40.dp)
        ) {
            scope.launch {
                // A Press followed at once by its Release, emitted before onClick runs, replays a
                // complete press on the shared source.
                val press = PressInteraction.Press(Offset.Zero)
                interactionSource.emit(press)
                interactionSource.emit(PressInteraction.Release(press))
                onClick()
            }
        }
    ) {
        CompositionLocalProvider(LocalRippleTheme provides ButtonRipple) {
            // Its own onClick calls the callback directly, separately from the tap handler on the
            // surrounding Box.
            IconButton(
                onClick = onClick,
                modifier = Modifier.align(Alignment.Center),
                interactionSource = interactionSource
            ) {
                Image(painter = painterResource(id = iconRes), contentDescription = null)
            }
        }
        if (badgeCount > 0) {
            // Remembered inside the branch, so if badgeCount drops to 0 and rises again, the state
            // restarts at false and the 500 ms delay runs again.
            var badgeVisible by remember { mutableStateOf(false) }
            // The badge fades in shortly after the button is first shown
            LaunchedEffect(Unit) {
                delay(500L)
                badgeVisible = true
            }
            val compact = ComposeModifiers.isCompact()
            val offsetX = if (compact) 0.dp else 4.dp
            // Off compact screens the badge is pushed 4.dp right and 4.dp up past the top-end
            // corner; compact screens keep it flush with that corner.
            val offsetY = if (compact) 0.dp else -(4.dp)
            val badgeSize = if (compact) 25.dp else 20.dp
            val badgeFontSize = if (compact) 13.sp else 11.sp
            val badgeBottomPadding = if (compact) 2.dp else 1.dp
            // zIndex(1.0f) draws the badge above the IconButton, and clipping before background
            // makes the primaryVariant fill circular.
            FadeAnimation(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(offsetX, offsetY)
                    .size(badgeSize)
                    .clip(CircleShape)
                    .zIndex(1.0f)
                    .background(MaterialTheme.colors.primaryVariant),
                badgeVisible,
                500
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = badgeCount.toString(),
                        modifier = Modifier.padding(bottom = badgeBottomPadding),
                        color = Color.White,
                        letterSpacing = ComposeModifiers.nonScaledSp(0.sp),
                        fontSize = ComposeModifiers.nonScaledSp(badgeFontSize),
                    )
                }
            }
        }
    }
}

@Composable
fun buttonBackgroundColor(type: ButtonType): Color {
    // Uses the same ordinal mapping and throw rule as buttonContentColor, so a new ButtonType
    // constant needs a branch in both functions.
    return when (type.ordinal) {
        0 -> MaterialTheme.colors.primary
        1 -> MaterialTheme.colors.secondary
        2 -> MaterialTheme.colors.primaryVariant
        else -> throw NoWhenBranchMatchedException()
    }
}
