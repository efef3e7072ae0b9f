/*
 * Stores the fixed string value under the ad's configPreferenceKey in the given mutable
 * preferences.
 */
package tech.jalvalor.cracklertbsdk.ads

import androidx.datastore.preferences.core.MutablePreferences

private class PreferenceWriter(private val ad: CrackleRtbRewardedAd, private val value: String) {
    fun write(prefs: MutablePreferences) {
        prefs[ad.configPreferenceKey] = value
    }
}
