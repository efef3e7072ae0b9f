package tech.jalvalor.admanager

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * FrameLayout that blocks all touches until an impression time is recorded in
 * [impressionTime], and for [blockDurationMs] after that time.
 */
internal class TouchBlockingFrameLayout(
    context: Context,
    private val impressionTime: kotlin.jvm.internal.Ref.LongRef,
    private val blockDurationMs: Long
) : FrameLayout(context) {
    /**
     * A zero impression time means no impression yet, so touches stay blocked until one is
     * recorded.
     */
    fun isTouchBlocked(): Boolean {
        return impressionTime.element == 0L ||
            SystemClock.uptimeMillis() - impressionTime.element < blockDurationMs
    }

    /**
     * Intercepting keeps blocked touches away from child ad views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = isTouchBlocked()

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consuming the event stops it from reaching parent views while blocked.
        return if (isTouchBlocked()) true else super.onTouchEvent(event)
    }
}
