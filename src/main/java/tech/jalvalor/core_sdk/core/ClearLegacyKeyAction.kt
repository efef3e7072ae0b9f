/*
 * Deletes the in-app SSP entry from mutable DataStore preferences, leaving other keys alone.
 */
package tech.jalvalor.core_sdk.core

import androidx.datastore.preferences.core.MutablePreferences

private val ClearLegacyKeyAction: suspend (MutablePreferences) -> Unit = { preferences ->
    preferences.remove(ApiRepository.inAppSspInfoKey)
}
