/*
 * Returns the device's Settings.Secure ANDROID_ID from the given Context's content resolver.
 */
package io.tormera.sdk

import android.content.Context
import android.provider.Settings

internal class AndroidIdProvider(
    private val context: Context,
) {
    fun getAndroidId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
