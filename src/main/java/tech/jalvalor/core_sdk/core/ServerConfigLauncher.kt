package tech.jalvalor.core_sdk.core

import android.content.Context
import kotlinx.coroutines.launch

/**
 * Launches [ServerConfigFetcher] on the SDK cache scope.
 *
 * @param context Android context.
 * @param forceRefresh If true, request a config refresh once the refresh time has passed.
 * @param ignoreCooldown If true, skip the cooldown check.
 */
class ServerConfigLauncher(
    private val context: Context,
    private val forceRefresh: Boolean,
    private val ignoreCooldown: Boolean,
) : () -> Unit {

    override fun invoke() {
        // Returns at once; the fetch runs asynchronously and its result is not reported back to
        // the caller.
        AdCacheManager.cacheScope.launch {
            ServerConfigFetcher(forceRefresh, ignoreCooldown, context).fetch()
        }
    }

}
