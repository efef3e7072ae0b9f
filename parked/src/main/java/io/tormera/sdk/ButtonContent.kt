/*
 * Renders a button's content inside a Compose row as a ConstraintLayout, unless the composer can
 * skip the whole group. On a full run it builds the modifier, keeps one Measurer, one
 * ConstraintLayoutScope and one remeasure flag across recompositions, and asks
 * rememberConstraintLayoutMeasurePolicy for a measure policy and a reset value. MultiMeasureLayout
 * then measures with that policy and draws ConstrainedLabelContent, which gets the scope, the
 * reset value and every button setting. The three remembered groups must stay in the same order,
 * because Compose matches remembered slots by position.
 */
package io.tormera.sdk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MultiMeasureLayout
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider
import androidx.constraintlayout.compose.rememberConstraintLayoutMeasurePolicy
import kotlin.jvm.functions.Function3

/**
 * Holds every button setting, fixed at construction, so Compose can call it as the row's content
 * lambda.
 */
class ButtonContent(
    val hasFullWidth: Boolean,
    val helpText: Int?,
    val outlineColor: Long,
    val enabled: Boolean,
    val pressed: State<Float>,
    val hovered: State<Float>,
    val isRounded: Boolean,
    val background: Long,
    val lines: Int,
    val color: Long,
    val elevation: Float,
    val text: String,
    val bold: Boolean,
    val textSize: Float,
    val fontWeight: FontWeight,
    val iconEdge: Int,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The group is skipped only when the changed bits masked with 0x51 equal exactly 0x10 and
        // the composer reports skipping. For example, 0x10 xor 0x10 is 0 and can skip, while 0x11
        // gives 0x01 and recomposes.
        if (((changed and 0x51) xor 0x10) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            var modifier: Modifier = Modifier
            if (hasFullWidth) {
                modifier = modifier.fillMaxWidth()
            }
            // These locals only rename the fields and are passed by position to
            // ConstrainedLabelContent, so their order must match its parameters.
            val usesListMemberHeight = hasFullWidth
            val iconSlot = helpText
            val borderColor = outlineColor
            val interactionEnabled = enabled
            val pressProgress = pressed
            val enterProgress = hovered
            val cornerState = isRounded
            val backgroundPalette = background
            val maxLineCount = lines
            val contentColor = color
            val elevationDp = elevation

            val labelText = text
            val labelBold = bold
            val labelSize = textSize
            val labelWeight = fontWeight
            val containerPadding = iconEdge

            // Expanded ConstraintLayout: remembered measurer, scope and remeasure flag.
            composer.startReplaceableGroup(-270267587)
            // Always 0, and passed on to the content lambda unchanged.
            val groupChanged = 0
            composer.startReplaceableGroup(-3687241)
            // On the first composition this returns Composer.Empty, so a Measurer is created and
            // stored once; later recompositions reuse it.
            var measurerValue = composer.rememberedValue()
            if (measurerValue == Composer.Empty) {
                measurerValue = Measurer()
                composer.updateRememberedValue(measurerValue)
            }
            composer.endReplaceableGroup()
            val measurer = measurerValue as Measurer
            composer.startReplaceableGroup(-3687241)
            var scopeValue = composer.rememberedValue()
            if (scopeValue == Composer.Empty) {
                scopeValue = ConstraintLayoutScope()
                composer.updateRememberedValue(scopeValue)
            }
            composer.endReplaceableGroup()
            val scope = scopeValue as ConstraintLayoutScope
            composer.startReplaceableGroup(-3687241)
            // The remeasure flag is shared with the measure policy so it can trigger a new measure
            // pass.
            var remeasureValue = composer.rememberedValue()
            if (remeasureValue == Composer.Empty) {
                remeasureValue = mutableStateOf(false)
                composer.updateRememberedValue(remeasureValue)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            val (measurePolicy, reset) = rememberConstraintLayoutMeasurePolicy(257, scope, remeasureValue as MutableState<Boolean>, measurer, composer, 4544)
            MultiMeasureLayout(
                modifier.semantics(mergeDescendants = false) {
                    // Exposes the measurer as design info in the semantics tree.
                    designInfoProvider = measurer
                },
                composableLambda(composer, -819894182, true, ConstrainedLabelContent(scope, groupChanged, reset, usesListMemberHeight, iconSlot, borderColor, interactionEnabled, pressProgress, enterProgress, cornerState, backgroundPalette, maxLineCount, contentColor, elevationDp, labelText, labelBold, labelSize, labelWeight, containerPadding)),
                measurePolicy,
                composer,
                48,
                0,
            )
            // Closes the group opened with key -270267587 before the measurer was remembered.
            composer.endReplaceableGroup()
        }
    }
}
