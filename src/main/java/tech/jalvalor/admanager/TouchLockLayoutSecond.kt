package tech.jalvalor.admanager

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * Swallows touches until an impression time has been recorded and for lockMillis after it.
 */
class TouchLockLayoutSecond(
    context: Context,
    private val timeRef: Ref.LongRef,
    private val lockMillis: Long
) : FrameLayout(context) {
    /**
     * A stored time of zero means no impression yet, so touches stay locked. Otherwise they unlock
     * once lockMillis have passed, e.g. an impression at 10000 with lockMillis 2000 unlocks from
     * 12000.
     */
    fun touchesLocked(): Boolean = timeRef.element == 0L || SystemClock.uptimeMillis() - timeRef.element < lockMillis
    /**
     * Returning true while locked takes every touch away from the child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = touchesLocked()
    override fun onTouchEvent(event: MotionEvent): Boolean = if (touchesLocked()) true else super.onTouchEvent(event)
}
