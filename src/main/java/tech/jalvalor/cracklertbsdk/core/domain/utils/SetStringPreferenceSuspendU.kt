/*
 * Writes a String under inventoryStateKey as a suspend transform for a DataStore preferences edit.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

internal class SetStringPreferenceSuspendU(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Any earlier value under this key is overwritten.
        preferences[VastConstants.inventoryStateKey] =
            value
    }
}
