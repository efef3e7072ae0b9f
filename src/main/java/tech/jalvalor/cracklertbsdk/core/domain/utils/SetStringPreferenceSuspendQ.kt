/*
 * Saves a String under storeUrlKey as a suspend preferences transform for a DataStore edit.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

internal class SetStringPreferenceSuspendQ(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Overwrites any previous value under this key.
        preferences[VastConstants.storeUrlKey] = value
    }
}
