/*
 * Writes one string into a DataStore preferences transaction under the banner's
 * mrecVideoConfigKey.
 */
package tech.jalvalor.cracklertbsdk.ads

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveStringPreferenceCoroutine(
    private val bannerView: CrackleRtbBannerView,
    private val value: String
) {

    suspend operator fun invoke(auxContext: MutablePreferences) {
        auxContext[bannerView.mrecVideoConfigKey] = value
    }
}
