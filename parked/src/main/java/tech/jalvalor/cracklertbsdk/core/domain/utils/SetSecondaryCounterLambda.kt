/*
 * When invoked, reads DeviceIdProvider.secondaryCounter and writes it to the given mutable
 * preferences under rewardedBlockTimeKey, converted to Long.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class SetSecondaryCounterLambda() {
    suspend operator fun invoke(value: MutablePreferences) {
        value[VastConstants.rewardedBlockTimeKey] =
            DeviceIdProvider.secondaryCounter.get().toLong()
    }
}
