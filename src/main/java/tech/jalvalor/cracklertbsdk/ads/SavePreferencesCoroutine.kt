/*
 * Writes a string into the app's preferences DataStore through SaveStringPreferenceCoroutine. If
 * the banner has no context, or the edit throws, nothing is saved and no error reaches the caller.
 */
package tech.jalvalor.cracklertbsdk.ads

import androidx.datastore.preferences.core.edit
import tech.jalvalor.cracklertbsdk.dataStore

suspend fun savePreferences(bannerView: CrackleRtbBannerView, value: String) {
    // Failures while storing the value are ignored
    runCatching {
        val context = bannerView.context ?: return@runCatching
        val dataStore = context.dataStore
        dataStore.edit { SaveStringPreferenceCoroutine(bannerView, value)(it) }
    }
}
