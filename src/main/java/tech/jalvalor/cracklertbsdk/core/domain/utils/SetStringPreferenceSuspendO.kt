/*
 * Stores a String under gppSectionIdKey when invoked as the transform of a DataStore preferences
 * edit.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

internal class SetStringPreferenceSuspendO(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Each invocation writes the same captured value.
        preferences[VastConstants.gppSectionIdKey] =
            value
    }
}
