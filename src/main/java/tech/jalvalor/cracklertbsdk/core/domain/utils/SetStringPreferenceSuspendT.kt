/*
 * Stores the captured String under appDomainKey when invoked within a DataStore preferences edit.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

internal class SetStringPreferenceSuspendT(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The previous value for the key is overwritten.
        preferences[VastConstants.appDomainKey] = value
    }
}
