/*
 * Recovers from a DataStore CorruptionException by returning empty preferences, so unreadable
 * stored data is discarded instead of failing reads.
 */
package tech.jalvalor.core_sdk.core

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

private object EmptyPreferencesOnCorruption : (CorruptionException) -> Preferences {
    override fun invoke(exception: CorruptionException): Preferences {
        return emptyPreferences()
    }
}
