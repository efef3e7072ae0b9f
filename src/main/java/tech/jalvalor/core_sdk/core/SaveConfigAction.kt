/*
 * Stores the given AdSettings2 as JSON under the server info key when DataStore runs this as an
 * edit transform, replacing any prior value.
 */
package tech.jalvalor.core_sdk.core

import androidx.datastore.preferences.core.MutablePreferences

private class SaveConfigAction(private val settings: AdSettings2) : suspend (MutablePreferences) -> Unit {

    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[ApiRepository.serverInfoKey] = ApiRepository.json
            .encodeToString(
                AdSettings2.serializer(), settings
            )
    }
}
