/*
 * Lays out, inside a ConstraintLayoutScope, a padded text label that a centered spinner can
 * replace while loading, plus an optional count badge constrained against the label. Each call
 * resets the scope, creates two refs and emits the children. It then compares the scope's helper
 * hash with the value from before the reset, and calls onChanged when the declared constraints
 * differ.
 */
package io.tormera.sdk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope

/**
 * Content of a constraint layout that shows a label with an optional loader and an optional count badge.
 */
internal class ConstrainedLabelContent(
    private val scope: ConstraintLayoutScope,
    private val onChanged: () -> Unit,
    private val showCount: Boolean,
    private val count: Int?,
    private val textColor: Color,
    private val isHighlighted: Boolean,
    private val highlightState: State<Int>,
    private val backgroundState: State<Color>,
    private val isSmall: Boolean,
    private val badgeTextColor: Color,
    private val changedFlags: Int,
    private val textSize: TextUnit,
    private val verticalPadding: Dp,
    private val text: String,
    private val isLoading: Boolean,
    private val horizontalPadding: Dp,
    private val fontWeight: FontWeight?,
    private val changedBits: Int,
) {
    /**
     * Operator invoke lets the instance be called directly as composable content.
     */
    @Composable
    operator fun invoke() {
        // Read before reset so that the end of the pass can tell whether this composition changed
        // the constraint helpers.
        val scopeHelpersHashCodeBefore = scope.helpersHashCode
        scope.reset()
        val (labelRef, countLabelRef) = scope.createRefs()
        val labelModifier = with(scope) { Modifier.constrainAs(ref = labelRef, constrainBlock = LabelConstrainBlock) }
        Box(modifier = labelModifier) {
            // The spinner diameter is the scaled font size times 1.2, taken as dp, plus
            // verticalPadding; a scaled 10 sp with 4.dp padding gives 16.dp.
            val loadingSize = (scaledSp(textSize).value * 1.2f).dp + verticalPadding

            // Label
            Text(
                text = text,
                modifier = Modifier
                    .alpha(if (isLoading) 0f else 1f)
                    .padding(horizontal = horizontalPadding, vertical = verticalPadding),
                color = textColor,
                fontSize = scaledSp(textSize),
                fontWeight = fontWeight,
                letterSpacing = defaultLetterSpacing(),
            )

            // Circular loader
            if (isLoading) {
                // While loading, the label stays in the layout at alpha 0, so the box keeps the
                // label's size and the spinner is centered over that space.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(size = loadingSize),
                    color = textColor,
                    strokeWidth = if (isSmall) 3.dp else 2.dp,
                )
            }
        }

        // Count label
        if (showCount) {
            // split("") puts an empty string on each side of every character, so len is the digit
            // count plus two; count 7 gives 3 and count 42 gives 4, and that value becomes the
            // badge padding in dp.
            val len = count.toString().split("").size
            val value = count.toString()
            // Keyed on labelRef, so the constraint block is reused until the label ref changes.
            val constraintBlock = remember(labelRef) { CountBadgeConstrainBlock(ref = labelRef) }
            val countLabelModifier = with(scope) {
                Modifier.constrainAs(
                    ref = countLabelRef,
                    constrainBlock = constraintBlock,
                )
            }
            // The background drawer is rebuilt only when one of these four inputs changes; other
            // recompositions reuse it.
            val drawBlock = remember(
                textColor, isHighlighted, highlightState, backgroundState,
            ) {
                CountBadgeBackground(
                    textColor = textColor,
                    isHighlighted = isHighlighted,
                    highlightState = highlightState,
                    backgroundState = backgroundState,
                )
            }
            // drawBehind comes before padding, so the background covers the padded area around the
            // digits.
            val modifier = countLabelModifier
                .drawBehind(onDraw = drawBlock)
                .padding(all = len.dp)
            val letterSpacing = scaledSp(0.sp)
            // isSmall selects the larger 16 sp badge text and otherwise 12 sp; both sizes pass
            // through scaledSp.
            val fontSize = scaledSp(if (isSmall) 16.sp else 12.sp)
            Text(
                text = value,
                modifier = modifier,
                color = badgeTextColor,
                fontSize = fontSize,
                letterSpacing = letterSpacing,
            )
        }
        if (scope.helpersHashCode != scopeHelpersHashCodeBefore) {
            onChanged.invoke()
        }
    }
}
