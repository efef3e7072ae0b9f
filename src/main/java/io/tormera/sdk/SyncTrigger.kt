package io.tormera.sdk

/**
 * Why the manifest is fetched.
 */
enum class SyncTrigger {
    /**
     * Each value names what prompted the manifest fetch.
     */
    INITIALIZATION,
    NETWORK_STATE_CHANGE,
    APP_STATE_CHANGE,
}
