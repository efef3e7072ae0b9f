/*
 * Used as a DataStore edit block: it writes the given string under the parent interstitial's
 * fsConfigKey. Running it again overwrites the earlier value.
 */
package tech.jalvalor.cracklertbsdk.ads

import androidx.datastore.preferences.core.MutablePreferences

class PreferenceSetter(
    private val parent: CrackleRtbInterstitialAd,
    private val value: String
) : (MutablePreferences) -> Unit {
    override fun invoke(prefs: MutablePreferences) {
        prefs.set(parent.fsConfigKey, value)
    }
}
