/*
 * Keeps a registry of ad views in step with the activity lifecycle, keying each activity by its
 * hashCode string, which also becomes the current namespace on create and resume. On pause, views
 * under the shared "crackle" key and under the pausing activity get a true flag and stop
 * auto-refresh. On resume, the activity's own views restart, except on that entry's first resume,
 * and only "crackle" views flagged true restart. Stopping starts a values update on the cache
 * scope, and destruction drops the activity's entry.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {
    }

    /** Marks the created activity as the current namespace. */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The hash string is the same key that pause, resume and destroy use to find this
        // activity's entry.
        AdViewRegistry.namespace.set(activity.hashCode().toString())
    }

    override fun onActivityPaused(activity: Activity) {
        // Any throwable from the registry or a view's pause is logged under its own tag and not
        // rethrown from the callback.
        try {
            // Pause the ad views registered under "crackle" first
            AdViewRegistry.activityAdViews["crackle"]?.adViewMap?.forEach { (adView, _) ->
                AdViewRegistry.activityAdViews["crackle"]?.adViewMap?.put(adView, true)
                // Setting the flag to true marks the view as paused here, and resume later reads
                // that flag for the "crackle" entry.
                if (adView is CrackleAdView) {
                    adView.pauseAutoRefresh()
                }
                if (adView is CrackleMediationAdView) {
                    adView.pauseAutoRefresh()
                }
            }

            // Then, pause the ad views for the activity that is pausing
            val activityId = activity.hashCode().toString()
            AdViewRegistry.activityAdViews[activityId]?.adViewMap?.forEach { (adView, _) ->
                AdViewRegistry.activityAdViews[activityId]?.adViewMap?.put(adView, true)
                if (adView is CrackleAdView) {
                    adView.pauseAutoRefresh()
                }
                if (adView is CrackleMediationAdView) {
                    adView.pauseAutoRefresh()
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "ACTIVITY_PAUSED_EXCEPTION")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            AdViewRegistry.namespace.set(activity.hashCode().toString())
            // First, get the correct wrapper for the current activity from the registry.
            val adViewMap = AdViewRegistry.activityAdViews.getOrPut(activity.hashCode().toString()) {
                ActivityAdView()
            }

            // Now, check the flag *inside* this specific activity's wrapper; the first resume is skipped.
            if (!adViewMap.isFirstTime.compareAndSet(true, false)) {
                // Every view's flag is reset to false, but auto-refresh restarts only for views
                // whose adFormats is non-empty.
                for ((adView, _) in adViewMap.adViewMap) {
                    AdViewRegistry.activityAdViews[activity.hashCode().toString()]?.adViewMap?.put(adView, false)
                    if (adView is CrackleAdView) {
                        if (adView.adFormats.isNotEmpty()) {
                            adView.startAutoRefresh()
                        }
                    }
                    if (adView is CrackleMediationAdView) {
                        if (adView.adFormats.isNotEmpty()) {
                            adView.startAutoRefresh()
                        }

                    }
                }
            }
            // Also restart the paused ad views registered under "crackle"
            AdViewRegistry.activityAdViews["crackle"]?.adViewMap?.forEach { (adView, paused) ->
                if (paused) {
                    // Only views a pause flagged true are restarted, and clearing the flag stops a
                    // later resume from restarting them again.
                    AdViewRegistry.activityAdViews["crackle"]?.adViewMap?.put(adView, false)
                    if (adView is CrackleAdView && adView.adFormats.isNotEmpty()) {
                        adView.startAutoRefresh()
                    }
                    if (adView is CrackleMediationAdView && adView.adFormats.isNotEmpty()) {
                        adView.startAutoRefresh()
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "ACTIVITY_RESUMED_EXCEPTION")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {
        // The update runs outside the callback on the cache scope, with a new repository built
        // from the stopped activity on each stop.
        AdCacheManager.cacheScope.launch {
            val configRepository = ApiRepository(activity)
            configRepository.updateValues()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Drop the entries of the destroyed activity.
        AdViewRegistry.activityAdViews.remove(activity.hashCode().toString())
    }
}
