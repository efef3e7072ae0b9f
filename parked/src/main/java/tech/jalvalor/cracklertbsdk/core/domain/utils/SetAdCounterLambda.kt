/*
 * Reads the current value of DeviceIdProvider.adCounter when invoked and stores it as a Long under
 * interstitialBlockTimeKey.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class SetAdCounterLambda() {
    suspend operator fun invoke(value: MutablePreferences) {
        value[VastConstants.interstitialBlockTimeKey] = DeviceIdProvider.adCounter.get().toLong()
    }
}
