/*
 * Serves as a layout callback: each time coordinates arrive, it builds the node's root-relative
 * box and passes the padding computed against the stored bounds to the callback.
 */
package io.tormera.sdk

import android.content.Context
import android.graphics.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class BoundsReporter(
    val callback: (Rect) -> Unit,
    val presenter: DisplayCutoutHelper,
    val context: Context,
    val bounds: Rect
) :
    (LayoutCoordinates) -> Unit {

    override fun invoke(coordinates: LayoutCoordinates) {
        val left = coordinates.positionInRoot().x.toInt()
        val top = coordinates.positionInRoot().y.toInt()
        // The origin is truncated before the size is added, so x=10.7 with width 100 gives left 10
        // and right 110.
        val right = left + coordinates.size.width
        val bottom = top + coordinates.size.height

        callback(
            presenter.calculatePadding(
                context,
                bounds,
                Rect(left, top, right, bottom),
            )
        )
    }
}
