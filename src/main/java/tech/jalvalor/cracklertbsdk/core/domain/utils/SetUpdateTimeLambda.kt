/*
 * Writes the Long captured at construction under interstitialOptExpTimeKey, using this.value
 * because the parameter named value hides the property.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class SetUpdateTimeLambda(private val value: Long) {
    suspend operator fun invoke(value: MutablePreferences) {
        value[VastConstants.interstitialOptExpTimeKey] = this.value
    }
}
