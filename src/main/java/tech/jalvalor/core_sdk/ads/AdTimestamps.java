/*
 * Formats the current epoch time in milliseconds as a string, ignoring its argument.
 */
package tech.jalvalor.core_sdk.ads;

import tech.jalvalor.core_sdk.core.AdCacheManager;

public final class AdTimestamps {

    public static String timestampString(AdCacheManager madCacheManager) {
        return String.valueOf(System.currentTimeMillis());
    }
}
