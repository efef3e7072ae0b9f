/*
 * Writes a fixed Int to rewardedBlockRequestKey as a suspend transform that can be handed to a
 * DataStore edit call.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

internal class SetIntPreferenceSuspend(private val value: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Assignment replaces any earlier value stored under this key.
        preferences[VastConstants.rewardedBlockRequestKey] =
            value
    }
}
