/*
 * Holds one String and, when invoked inside a preferences edit, stores it under
 * contentCategoryKey.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

// DataStore data saving for content categories
internal class SetStringPreferenceSuspendN(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Assignment overwrites whatever was stored under this key before.
        preferences[VastConstants.contentCategoryKey] =
            value
    }
}
