package tech.jalvalor.core_sdk.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The SDK's threads: the main thread for listener callbacks, a small background pool, a timer for delayed and
 * repeating work, and one thread that applies the stored stats in order.
 */
object SdkExecutors {
    private val main = Handler(Looper.getMainLooper())
    /**
     * At most four threads, fewer on devices with fewer cores.
     */
    private val background = Executors.newFixedThreadPool(minOf(4, Runtime.getRuntime().availableProcessors()))
    private val userData = Executors.newSingleThreadExecutor()

    /** Timers for ad expiry and banner refresh; callers cancel through the returned futures. */
    val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    /** Runs at once on the main thread, else posts there. */
    fun runOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }

    fun runBackgroundTask(task: Runnable) {
        // A rejected task is dropped without notice.
        try {
            background.execute(task)
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Hands the task to the background pool after the delay in milliseconds. */
    fun runBackgroundTaskWithDelay(task: Runnable, delay: Long) {
        // The timer thread only hands the task off, so a slow task never delays other timers.
        scheduler.schedule({ runBackgroundTask(task) }, delay, TimeUnit.MILLISECONDS)
    }

    /** Stats and stored-state changes, one at a time in the order given. */
    fun runUserDataTask(task: Runnable) {
        // One thread, so tasks run in the order submitted and never together.
        userData.execute(task)
    }

    /**
     * Polls at a fixed delay: once the condition holds or maxAttempts ticks have passed, stops and calls
     * onComplete with the number of attempts; otherwise counts the attempt and runs the task with it.
     */
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        maxAttempts: Int,
        condition: () -> Boolean,
        task: (Int) -> Unit,
        onComplete: ((Int) -> Unit)? = null,
    ): ScheduledFuture<*>? {
        var attempts = 0
        var done = false
        var future: ScheduledFuture<*>? = null
        val lock = Object()
        future = scheduler.scheduleWithFixedDelay({
            synchronized(lock) {
                // Stops any tick that runs after completion, before the cancel takes effect.
                if (done) {
                    future?.cancel(false)
                } else if (condition() || attempts >= maxAttempts) {
                    done = true
                    future?.cancel(false)
                    onComplete?.invoke(attempts)
                } else {
                    attempts++
                    task(attempts)
                }
            }
        }, initialDelay, period, unit)
        return future
    }
}
