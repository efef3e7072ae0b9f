/*
 * Reports whether all bits of a given flag are set in the layout gravity.
 */
package io.tormera.sdk

import android.widget.FrameLayout

class GravityFilter(private val layoutParams: FrameLayout.LayoutParams) : (Int) -> Boolean {
    override fun invoke(flag: Int): Boolean {
        return flag and layoutParams.gravity == flag
    }
}
