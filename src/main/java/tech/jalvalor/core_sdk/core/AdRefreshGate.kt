package tech.jalvalor.core_sdk.core

import android.os.Build

object AdRefreshGate {

    /**
     * Returns true if the current Android major version is listed as blocked in the config.
     */
    fun isBlockedAndroidVersion(): Boolean {
        // Extract android major version for comparison
        val sdkMajorVersion =
            try { Build.VERSION.RELEASE.substringBefore(".") } catch (e: Throwable) { "6" }

        // Check if this Android version is listed in the config
        return try {
            // Only the text before the first dot is compared, so "13" and "13.1" both match an
            // entry "13".
            if (sdkMajorVersion in AdCacheManager.config.disableAccess) true
            else false
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "ANDROID_VERSION_BLOCKED_EXCEPTION"
            );
            // On failure, treat the version as blocked
            true
        }
    }
}
