/*
 * Captures a String at construction and writes it under playbackMethodsKey when the edit runs this
 * transform.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

// DataStore data saving for playback methods
internal class SetStringPreferenceSuspendP(private val value: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // An earlier value under the key is replaced, not merged.
        preferences[VastConstants.playbackMethodsKey] =
            value
    }
}
