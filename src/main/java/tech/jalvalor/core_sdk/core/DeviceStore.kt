package tech.jalvalor.core_sdk.core

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * The device id sent with ad requests and stats: Android's ANDROID_ID, read once through [getDeviceId] and
 * then kept in [current] for callers without a context (empty until then).
 */
internal object DeviceStore {

    /** One device's ids. */
    data class Device(val deviceId: String)

    /**
     * Volatile so that threads without a context see the id once another thread has set it.
     */
    @Volatile
    var current: Device = Device("")
        private set

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        // Once cached, the id returns without touching the context.
        current.deviceId.takeIf { it.isNotEmpty() }?.let { return it }
        val id = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        // An empty or unreadable id is not cached, so the next call asks again.
        if (id.isNotEmpty()) current = Device(id)
        return id
    }
}
