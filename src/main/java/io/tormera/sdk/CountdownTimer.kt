package io.tormera.sdk

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Calls onFinish on the main thread once ms have run; pause keeps the time already run.
 */
internal class CountdownTimer(private val ms: Long, private val onFinish: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val finish = Runnable { running = false; done = true; onFinish() }
    private var startedAt = 0L
    private var ranBefore = 0L
    private var running = false
    private var done = false

    /** The time run so far, in ms. */
    val elapsed: Long
        get() = ranBefore + if (running) SystemClock.uptimeMillis() - startedAt else 0L

    fun start() {
        if (running || done) return
        running = true
        startedAt = SystemClock.uptimeMillis()
        handler.postDelayed(finish, (ms - ranBefore).coerceAtLeast(0L))
    }

    fun pause() {
        if (!running) return
        handler.removeCallbacks(finish)
        ranBefore += SystemClock.uptimeMillis() - startedAt
        running = false
    }

    fun resume() = start()

    fun cancel() {
        handler.removeCallbacks(finish)
        running = false
        done = true
    }
}
