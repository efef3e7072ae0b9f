/*
 * Saves a String under blockedAdCategoriesKey as a suspend transform passed to a DataStore edit.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

internal class SetStringPreferenceSuspendS(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Replaces any stored value rather than appending to it.
        preferences[VastConstants.blockedAdCategoriesKey] =
            value
    }
}
