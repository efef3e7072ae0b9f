package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * ThreadManager is responsible for handling background and main thread tasks.
 * It abstracts the logic of running tasks either on a background thread or the main thread.
 */
object ThreadManager {
    // Initialize thread counts with a limit on max threads
    private val cores = try {
        // A non-positive count falls back to four threads so the pool sizes below are never zero.
        val availableCores = Runtime.getRuntime().availableProcessors()
        if (availableCores > 0) availableCores else 4
    } catch (e: Throwable) {
        // Any failure reading the processor count also falls back to four.
        4
    }
    // Variables to hold the executor for background tasks
    private val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(minOf(4, cores))
    /**
     * A single thread runs user data tasks one at a time in submission order.
     */
    private val userDataExecutor: ExecutorService =
        Executors.newSingleThreadExecutor()
    internal val scheduler = Executors.newScheduledThreadPool(minOf(4, cores))
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched in this scope.
     */
    val sdkIOScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Runs a task on the background executor.
     *
     * @param task The task to run.
     */
    fun runBackgroundTask(task: Runnable) {
        try {
            // A rejected submission, such as after shutdownAll, is dropped without notice.
            backgroundExecutor.submit(task)
        } catch (e: Throwable) {
        }
    }

    /**
     * Runs a task on the background thread with a specified delay.
     *
     * @param task The task to run.
     * @param delay The delay in milliseconds before running the task.
     */
    fun runBackgroundTaskWithDelay(task: Runnable, delay: Long) {
        try {
            // The scheduler only waits out the delay; the task itself runs on the background pool,
            // so a long task does not hold a scheduler thread.
            scheduler.schedule(Runnable {
                try {
                    backgroundExecutor.submit(task)
                } catch (e: Throwable) { }
            }, delay, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) { }
    }

    /**
     * Runs a task on the main thread.
     *
     * @param task The task to run.
     */
    fun runOnMainThread(task: Runnable) {
        try {
            // When already on the main thread the task runs at once and synchronously instead of
            // being queued behind pending messages.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run()
            } else {
                mainHandler.post(task)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Executes a task on the main thread after a specified delay.
     *
     * @param task The task to run.
     * @param timeDelay The delay in milliseconds before executing the task.
     */
    fun runOnMainThreadWithDelayed(task: Runnable, timeDelay: Long) {
        try {
            // This always posts, even from the main thread, so the task never runs before this
            // call returns.
            mainHandler.postDelayed(task, timeDelay)
        } catch (e: Throwable) { }
    }

    /**
     * Repeatedly runs a task with a fixed delay between executions until a stopping condition is met
     * or a maximum number of attempts is reached.
     */
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        maxAttempts: Int,
        condition: () -> Boolean,
        task: (Int) -> Unit,
        onComplete: ((Int) -> Unit)? = null
    ): ScheduledFuture<*>? {
        var attempts = 0
        var future: ScheduledFuture<*>? = null

        try {
            // Each run is scheduled after the previous one ends, so a slow task stretches the gap
            // instead of overlapping.
            future = scheduler.scheduleWithFixedDelay({
                try {
                    // The stop test comes before the task, so with maxAttempts 3 the task runs
                    // three times and onComplete gets 3 on the fourth tick.
                    if (condition() || attempts >= maxAttempts) {
                        // The future is read here only after the assignment below, and
                        // cancel(false) lets the current run finish.
                        future?.cancel(false)
                        onComplete?.invoke(attempts)
                        return@scheduleWithFixedDelay
                    }

                    attempts++
                    task(attempts)
                } catch (e: Throwable) { }
            }, initialDelay, period, unit)
        } catch (e: Throwable) { }
        // Null when scheduling failed, in which case the task never runs and onComplete is never
        // called.
        return future
    }

    /**
     * Executes a task once after a specified delay.
     *
     * @param task The task to run.
     * @param delay The delay before executing the task, measured in [unit].
     * @param unit The time unit of [delay].
     */
    fun runScheduledTask(task: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*>? {
        var future: ScheduledFuture<*>? = null
        try {
            future = scheduler.schedule(task, delay, unit)
        } catch (e: Throwable) { }
        // Null when scheduling failed; callers must handle a task that was never scheduled.
        return future
    }

    /**
     * Submits a task for execution on the user data executor.
     *
     * @param task The task to execute.
     */
    fun runUserDataTask(task: Runnable) {
        try {
            userDataExecutor.submit(task)
        } catch (e: Throwable) { }
    }

    internal fun shutdownAll() {
        try {
            backgroundExecutor.shutdownNow()
            userDataExecutor.shutdownNow()
            // shutdownNow interrupts running tasks and discards queued ones; later submissions are
            // rejected and swallowed.
            scheduler.shutdownNow()
        } catch (e: Throwable) { }
    }
}
