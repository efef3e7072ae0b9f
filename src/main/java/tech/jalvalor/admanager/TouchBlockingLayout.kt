/*
 * Wraps content in a FrameLayout that consumes touches while blocked. The start time is read from
 * a shared Ref written elsewhere.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class TouchBlockingLayout(
    context: Context,
    private val startTime: Ref.LongRef,
    private val blockDurationMs: Long
) : FrameLayout(context) {
    // Touches are swallowed until the start time is set and the block duration has passed
    fun isTouchBlocked(): Boolean {
        // A start of 0 blocks indefinitely. With a start of 1000 and a duration of 500, touches
        // pass from uptime 1500.
        return startTime.element == 0L || SystemClock.uptimeMillis() - startTime.element < blockDurationMs
    }

    /**
     * Intercepting while blocked keeps touches from reaching child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return isTouchBlocked()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Once unblocked, normal FrameLayout handling resumes.
        return if(isTouchBlocked()) true else super.onTouchEvent(event)
    }
}
