/*
 * Captures DeviceIdProvider.requestCounter at call time and writes it to the given preferences
 * under bannerBlockTimeKey as a Long.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class SetRequestCounterLambda {
    suspend operator fun invoke(value: MutablePreferences) {
        value[VastConstants.bannerBlockTimeKey] = DeviceIdProvider.requestCounter.get().toLong()
    }

}
