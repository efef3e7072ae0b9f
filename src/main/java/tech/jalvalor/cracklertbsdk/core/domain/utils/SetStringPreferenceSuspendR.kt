/*
 * Writes the captured String under adCategoriesKey when run as a DataStore edit transform.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

internal class SetStringPreferenceSuspendR(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Earlier content under the key is replaced.
        preferences[VastConstants.adCategoriesKey] = value
    }
}
