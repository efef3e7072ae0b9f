package tech.jalvalor.admanager

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

/**
 * Frame that swallows touches while isWithinCooldown is true, so children get no clicks until
 * then.
 */
internal class TouchCooldownLayout(
    context: android.content.Context,
    private val lastTouch: Ref.LongRef,
    private val cooldownMs: Long,
) : FrameLayout(context) {
    // Touches are held back before the first impression and until the cooldown after it has passed
    fun isWithinCooldown(): Boolean {
        // A value of 0 means no impression yet. With cooldownMs 500 and an impression at uptime
        // 2000, touches are blocked until uptime 2500.
        return lastTouch.element == 0L || (SystemClock.uptimeMillis() - lastTouch.element) < cooldownMs
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning true steals the whole gesture from the child ad view.
        return isWithinCooldown()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consumes the event instead of letting FrameLayout handle it.
        if (isWithinCooldown()) return true
        return super.onTouchEvent(event)
    }
}
