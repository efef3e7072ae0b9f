package com.mibefen.sdk.engine.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/** Tracks the resumed activity of the app, once started with the app's context. */
object ForegroundActivityManager : Application.ActivityLifecycleCallbacks {
    /**
     * Held weakly so no destroyed activity is kept alive; GetActivity can return null.
     */
    private var foreground = WeakReference<Activity>(null)
    private var tracked = WeakReference<Application>(null)

    fun start(application: Application) {
        // The same application is registered once only. A different application is registered in
        // addition, and the first keeps its callbacks.
        if (tracked.get() === application) return
        tracked = WeakReference(application)
        application.registerActivityLifecycleCallbacks(this)
    }

    @JvmStatic
    fun GetActivity(): Activity? = foreground.get()

    override fun onActivityResumed(activity: Activity) {
        foreground = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the tracked activity is destroyed, so a newer resumed activity stays
        // tracked.
        if (foreground.get() === activity) foreground = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
