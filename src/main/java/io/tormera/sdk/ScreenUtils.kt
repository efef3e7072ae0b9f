package io.tormera.sdk

import android.content.Context
import android.content.res.Resources

/**
 * The screen's size in px, as the display reports it.
 */
internal object ScreenUtils {
    /**
     * Width then height in px, e.g. (1080, 2400).
     */
    fun getScreenSize(context: Context): Pair<Int, Int> =
        context.resources.displayMetrics.let { it.widthPixels to it.heightPixels }
}

/**
 * Truncates and uses the system's density, not the context's: 10 dp at 2.75 gives 27 px.
 */
internal fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Truncates: 27 px at density 2.75 is 9.8, giving 9 dp.
 */
internal fun Int.pxToDp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * A cell of the screen's 3 by 3 grid: x and y from 1 (left, top) to 3 (right, bottom).
 */
internal class CutoutSlot(val x: Int, val y: Int) {
    companion object {
        fun slotX(slot: CutoutSlot) = slot.x

        fun slotY(slot: CutoutSlot) = slot.y
    }
}

/**
 * The grid's cells that a cutout can lie in, row by row without the middle one: 1 top left ... 8 bottom right.
 */
internal object HashUtils {
    /**
     * CutoutSlot compares by identity, so slotIndex finds only these instances; a new
     * CutoutSlot(1, 1) gives -1.
     */
    private val slots = (1..3).flatMap { y -> (1..3).map { x -> CutoutSlot(x, y) } }.filterNot { it.x == 2 && it.y == 2 }

    /**
     * A count above 8 gives all eight slots; zero gives none.
     */
    fun buildSlots(count: Int): List<CutoutSlot> = slots.take(count)

    fun slotIndex(slot: CutoutSlot): Int = slots.indexOf(slot)
}
