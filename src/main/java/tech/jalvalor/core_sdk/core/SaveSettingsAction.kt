/*
 * Serializes the captured AdConfig with the shared JSON instance and writes it under the ad units
 * info key during a preferences edit.
 */
package tech.jalvalor.core_sdk.core

import androidx.datastore.preferences.core.MutablePreferences

private class SaveSettingsAction(private val config: AdConfig) : suspend (MutablePreferences) -> Unit {

    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[ApiRepository.adUnitsInfoKey] = ApiRepository.json
            .encodeToString(
                AdConfig.serializer(), config
            )
    }
}
