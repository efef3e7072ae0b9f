package tech.jalvalor.cracklertbsdk.ads

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Rewarded and other full-screen configs use separate keys, so saving one never overwrites the
 * other.
 */
object PrefsKeys {
    /** Where the server's default controls config is kept, for full-screen (fs_config) or rewarded ads. */
    fun errorLoggerKey(rewarded: Boolean): Preferences.Key<String> =
        stringPreferencesKey(if (rewarded) "rw_fs_config" else "fs_config")
}
