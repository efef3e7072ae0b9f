/*
 * Writes the captured string unchanged under the country code key during a DataStore preferences
 * edit.
 */
package tech.jalvalor.core_sdk.core

import androidx.datastore.preferences.core.MutablePreferences

private class SaveStringAction(private val value: String) : suspend (MutablePreferences) -> Unit {

    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[ApiRepository.countryCodeInfoKey] = value
    }
}
