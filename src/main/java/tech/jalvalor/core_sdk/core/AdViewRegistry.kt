/*
 * Tracks ad view objects per namespace. addActivityAdView records a view with flag false under the
 * current namespace, and hasActivityAdView looks the view up across every namespace.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

object AdViewRegistry {

    internal val namespace = AtomicReference("crackle")

    fun addActivityAdView(any: Any) {
        runCatching {
            val key = namespace.get()
            val existing = activityAdViews[key]

            // putIfAbsent keeps concurrent callers on one holder, because a thread that loses the
            // race uses the holder already stored.
            val holder = existing ?: ActivityAdView().let {
                activityAdViews.putIfAbsent(key, it) ?: it
            }

            // Adding the same view again resets its flag to false.
            holder.adViewMap[any] = false
        }.onFailure {
            ErrorLogger.logError(
                errorMessage = it.stackTraceToString(),
                type = "ADD_ACTIVITY_AD_VIEW_EXCEPTION"
            )
        }
    }

    val activityAdViews = ConcurrentHashMap<String, ActivityAdView>()

    fun hasActivityAdView(any: Any): Boolean {
        try {
            activityAdViews.entries
                .forEach {
                    val isPaid = it.value.adViewMap[any]
                    if (isPaid != null) {
                        return isPaid
                    }
                }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                errorMessage = e.stackTraceToString(),
                type = "GET_ACTIVITY_AD_VIEW_EXCEPTION"
            )
        }
        // Reached when no namespace holds the view or the scan threw, so an unknown view yields
        // true.
        return true
    }
}
