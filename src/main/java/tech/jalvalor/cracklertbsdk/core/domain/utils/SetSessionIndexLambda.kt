/*
 * Stores the constructor's Int under bannerRateLimitKey, and the invoke parameter shadows the
 * property, which is why this.value is used.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class SetSessionIndexLambda(private val value: Int) {
    suspend operator fun invoke(value: MutablePreferences) {
        value[VastConstants.bannerRateLimitKey] = this.value
    }

}
