/*
 * Polls a tracked view on the main thread and fires the listener's onViewable once, after at least
 * half of the view stays visible for the tracker's interval. All timing state lives in the shared
 * ViewabilityCheck: startTimeMillis (-1 means no timing is running), ended, scheduled and
 * intervalMs. Each run reschedules itself 100 ms later while scheduled is set and ended is not.
 */
package tech.jalvalor.cracklertbsdk.viewability;

import android.graphics.Rect;
import android.view.View;

import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager;

public final class VisibilityCheckTask implements Runnable {
    public final ViewabilityCheck tracker;

    public VisibilityCheckTask(ViewabilityCheck tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        try {
            View view = this.tracker.webView;
            int visiblePercent;
            try {
                if (view.isShown()) {
                    Rect rect = new Rect();
                    if (view.getGlobalVisibleRect(rect)) {
                        // Percent uses the clipped on-screen rectangle and integer division. For
                        // example, 200x100 visible of a 200x200 view gives 20000*100/40000 = 50,
                        // which meets the threshold.
                        int visibleArea = rect.width() * rect.height();
                        int totalArea = view.getWidth() * view.getHeight();
                        // A zero-size view would divide by zero, so it counts as 0% visible.
                        if (totalArea != 0) {
                            visiblePercent = visibleArea * 100 / totalArea;
                        } else {
                            visiblePercent = 0;
                        }
                    } else {
                        visiblePercent = 0;
                    }
                } else {
                    visiblePercent = 0;
                }
            } catch (Throwable e) {
                // Any failure while reading the view counts as not visible, which resets the timer
                // below.
                visiblePercent = 0;
            }

            if (visiblePercent >= 50) {
                // The first visible tick only starts the clock, so onViewable needs a later tick
                // at least intervalMs after it.
                if (this.tracker.startTimeMillis == -1L) {
                    this.tracker.startTimeMillis = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    if (now - this.tracker.startTimeMillis >= this.tracker.intervalMs && !this.tracker.ended) {
                        // Setting ended before notifying keeps later runs from firing again and
                        // from rescheduling.
                        this.tracker.ended = true;
                        this.tracker.listener.onViewable();
                        try {
                            this.tracker.scheduled = false;
                        } catch (Throwable e) {
                        }
                    }
                }
            } else {
                // Dropping below 50% restarts the clock, so the interval must be continuous
                // visibility.
                this.tracker.startTimeMillis = -1L;
            }

            // Keep polling every 100 ms until the view has been viewable long enough
            if (this.tracker.scheduled && !this.tracker.ended) {
                ThreadManager.INSTANCE.runOnMainThreadWithDelayed(this, 100L);
            }
        } catch (Throwable e) {
        }
    }
}
