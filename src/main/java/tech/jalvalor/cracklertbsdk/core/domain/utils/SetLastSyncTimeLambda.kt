/*
 * Stores the constructor's Long under rewardedOptExpTimeKey, and this.value is needed because the
 * invoke parameter has the same name.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class SetLastSyncTimeLambda(private val value: Long) {
    suspend operator fun invoke(value: MutablePreferences) {
        value[VastConstants.rewardedOptExpTimeKey] = this.value
    }
}
