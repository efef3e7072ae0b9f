/*
 * Per-namespace holder that pairs a thread-safe map of ad views to Boolean flags with an
 * isFirstTime flag that starts true.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

data class ActivityAdView(
    val adViewMap: ConcurrentHashMap<Any, Boolean> = ConcurrentHashMap(),
    val isFirstTime: AtomicBoolean = AtomicBoolean(true)
)
