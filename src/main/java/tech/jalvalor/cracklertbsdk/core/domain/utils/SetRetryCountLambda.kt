/*
 * Writes the Int given at construction into the passed preferences under interstitialRateLimitKey,
 * with this.value referring to the property.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class SetRetryCountLambda(private val value: Int) {
    suspend operator fun invoke(value: MutablePreferences) {
        value[VastConstants.interstitialRateLimitKey] = this.value
    }
}
