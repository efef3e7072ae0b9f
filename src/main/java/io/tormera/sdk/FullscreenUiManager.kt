/*
 * Lets a fullscreen activity draw under display cutouts and moves a view's padding clear of them.
 * enableCutoutMode turns off system-window fitting and registers an insets listener that stores
 * the cutout rectangles in cutoutRects, which calculatePadding later reads. Until insets have been
 * dispatched the list is empty, so calculatePadding only clamps the default padding.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs

class FullscreenUiManager {
    companion object {
        /**
         * Walks down the baseContext chain until it finds an Activity and returns that activity's
         * window; a context that is neither an Activity nor a ContextWrapper ends the walk with
         * null.
         */
        fun findWindow(context: Context): Window? {
            var current = context
            while (current !is Activity) {
                if (current is ContextWrapper) {
                    current = current.baseContext
                } else {
                    return null
                }
            }
            return (current as Activity).window
        }
    }

    /**
     * Cutout bounds in pixels; only insets that report a cutout replace them.
     */
    var cutoutRects: List<Rect> = emptyList()

    /**
     * Does nothing below API 30, or unless the intent extra is 1 or 3; a missing extra reads as
     * -1.
     */
    fun enableCutoutMode(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val flags = activity.intent.getIntExtra("pAOKCM", -1)
        val supportsModeShortEdges = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && flags in listOf(3, 1)
        if (!supportsModeShortEdges) return
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView, this::applyCutoutInsets)
        findWindow(activity)?.attributes?.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }

    /**
     * Keeps the previous rectangles when the insets carry no cutout, and returns CONSUMED so the
     * insets are not passed on to child views.
     */
    private fun applyCutoutInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        insets.displayCutout?.boundingRects?.let { cutoutRects = it }
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * defaultPadding and the result are in dp, while viewPosition and the cutouts are in pixels,
     * so shifts are computed in pixels and converted back at the end.
     */
    fun calculatePadding(context: Context, defaultPadding: Rect, viewPosition: Rect): Rect {
        val cumulativeShift = Rect()

        fun isStrictlyBetween(value: Int, min: Int, max: Int) = value > min && value < max

        fun viewEdgeInCutout(cutout: Rect, view: Rect): Boolean =
            (isStrictlyBetween(view.left, cutout.left, cutout.right) &&
                isStrictlyBetween(view.top, cutout.top, cutout.bottom)) ||
            (isStrictlyBetween(view.left, cutout.left, cutout.right) &&
                isStrictlyBetween(view.bottom, cutout.top, cutout.bottom)) ||
            (isStrictlyBetween(view.right, cutout.left, cutout.right) &&
                isStrictlyBetween(view.top, cutout.top, cutout.bottom)) ||
            (isStrictlyBetween(view.right, cutout.left, cutout.right) &&
                isStrictlyBetween(view.bottom, cutout.top, cutout.bottom))

        fun cutoutEdgeInView(cutout: Rect, view: Rect): Boolean =
            (isStrictlyBetween(cutout.left, view.left, view.right) &&
                isStrictlyBetween(cutout.top, view.top, view.bottom)) ||
            (isStrictlyBetween(cutout.left, view.left, view.right) &&
                isStrictlyBetween(cutout.bottom, view.top, view.bottom)) ||
            (isStrictlyBetween(cutout.right, view.left, view.right) &&
                isStrictlyBetween(cutout.top, view.top, view.bottom)) ||
            (isStrictlyBetween(cutout.right, view.left, view.right) &&
                isStrictlyBetween(cutout.bottom, view.top, view.bottom))

        val updatedPosition = Rect(viewPosition)
        val screenSize = ScreenUtils.getScreenSize(context)

        // A cutout counts only when a corner of one rectangle lies strictly inside the other,
        // tested against the position already shifted by earlier cutouts.
        cutoutRects.forEach { cutoutRect ->
            if (!cutoutEdgeInView(cutoutRect, updatedPosition) && !viewEdgeInCutout(cutoutRect, updatedPosition)) {
                return@forEach
            }

            val screenWidth = screenSize.first
            val screenHeight = screenSize.second
            val leftThird = screenWidth / 3
            val rightThird = 2 * screenWidth / 3
            val topThird = screenHeight / 3
            val bottomThird = 2 * screenHeight / 3

            // On each axis the cutout is placed in an outer third only when both of its edges fall
            // inside it. A width of 1080 gives bounds 360 and 720, so a cutout spanning 500 to 580
            // gets positionX 2.
            val positionX = when {
                cutoutRect.left < leftThird && cutoutRect.right < leftThird -> 1
                cutoutRect.left > rightThird && cutoutRect.right > rightThird -> 3
                else -> 2
            }

            val positionY = when {
                cutoutRect.top < topThird && cutoutRect.bottom < topThird -> 1
                cutoutRect.top > bottomThird && cutoutRect.bottom > bottomThird -> 3
                else -> 2
            }

            // The first slot that matches both thirds is picked; its index plus one selects the
            // branch below.
            val slot = HashUtils.buildSlots(8)
                .firstOrNull { slot ->
                    CutoutSlot.slotX(slot) == positionX && CutoutSlot.slotY(slot) == positionY
                }

            // No matching slot leaves the shift unchanged.
            when (if (slot == null) -1 else HashUtils.slotIndex(slot) + 1) {
                // Cases 1, 4 and 6 shift left, 2 shifts top, 3, 5 and 8 shift right, and 7 shifts
                // bottom, each by the gap between facing edges plus that side's default padding. A
                // cutout bottom at 80 px and a view top at 40 px give 40 px plus
                // defaultPadding.top in pixels.
                1 -> {
                    val shift = abs(cutoutRect.right - updatedPosition.left) + defaultPadding.left.dpToPx()
                    cumulativeShift.left = shift
                }
                2 -> {
                    val shift = abs(cutoutRect.bottom - updatedPosition.top) + defaultPadding.top.dpToPx()
                    cumulativeShift.top = shift
                }
                3 -> {
                    val shift = abs(cutoutRect.left - updatedPosition.right) + defaultPadding.right.dpToPx()
                    cumulativeShift.right = shift
                }
                4 -> {
                    val shift = abs(cutoutRect.right - updatedPosition.left) + defaultPadding.left.dpToPx()
                    cumulativeShift.left = shift
                }
                5 -> {
                    val shift = abs(cutoutRect.left - updatedPosition.right) + defaultPadding.right.dpToPx()
                    cumulativeShift.right = shift
                }
                6 -> {
                    val shift = abs(cutoutRect.right - updatedPosition.left) + defaultPadding.left.dpToPx()
                    cumulativeShift.left = shift
                }
                7 -> {
                    val shift = abs(cutoutRect.top - updatedPosition.bottom) + defaultPadding.bottom.dpToPx()
                    cumulativeShift.bottom = shift
                }
                8 -> {
                    val shift = abs(cutoutRect.left - updatedPosition.right) + defaultPadding.right.dpToPx()
                    cumulativeShift.right = shift
                }
            }

            // Rebuilt from the original position, so a later cutout that picks the same side
            // overwrites that side's shift rather than adding to it.
            updatedPosition.left = viewPosition.left + cumulativeShift.left
            updatedPosition.top = viewPosition.top + cumulativeShift.top
            updatedPosition.right = viewPosition.right + cumulativeShift.right
            updatedPosition.bottom = viewPosition.bottom + cumulativeShift.bottom
        }

        // Each side is clamped between 0 and the screen width or height in dp.
        val finalPadding = Rect(
            (defaultPadding.left + cumulativeShift.left.pxToDp()).coerceIn(0, screenSize.first.pxToDp()),
            (defaultPadding.top + cumulativeShift.top.pxToDp()).coerceIn(0, screenSize.second.pxToDp()),
            (defaultPadding.right + cumulativeShift.right.pxToDp()).coerceIn(0, screenSize.first.pxToDp()),
            (defaultPadding.bottom + cumulativeShift.bottom.pxToDp()).coerceIn(0, screenSize.second.pxToDp())
        )
        return finalPadding
    }
}
