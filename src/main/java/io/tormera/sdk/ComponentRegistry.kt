package io.tormera.sdk

import android.content.Context

/**
 * The process's one set of SDK components, made for the application on first use, and the network observer's
 * subscription.
 */
internal object ComponentRegistry {
    var networkSubscription: BlockHolder? = null
    private var provider: ComponentProvider? = null

    @Synchronized
    fun provider(context: Context): ComponentProvider =
        provider ?: ComponentProvider(context.applicationContext).also { provider = it }

    fun networkMonitor(context: Context): NetworkMonitor = provider(context).networkMonitor
}
