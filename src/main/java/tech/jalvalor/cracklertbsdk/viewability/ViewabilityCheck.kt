/*
 * Groups a WebView, a callback and an interval, and start() posts its one check task to the main
 * thread.
 */
package tech.jalvalor.cracklertbsdk.viewability

import android.webkit.WebView
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

class ViewabilityCheck(
    @JvmField val webView: WebView,
    @JvmField val listener: ViewabilityCallback,
    @JvmField val intervalMs: Long
) {
    @JvmField var scheduled = false
    @JvmField var ended = false
    @JvmField var startTimeMillis: Long = -1
    val checkTask = VisibilityCheckTask(this)

    fun start() {
        try {
            // Later calls return here, so the task is posted at most once per instance, because
            // nothing here resets scheduled.
            if (scheduled) return
            scheduled = true

            ThreadManager.runOnMainThread(checkTask)
        } catch (_: Throwable) {
        }
    }
}
