package io.tormera.sdk

import android.content.Context

/**
 * The device and app fields every manifest request and stored event carries.
 */
internal object DeviceParameters {
    fun collect(context: Context): Map<String, String> = mapOf(
        "bundle_id" to context.packageName,
        "device_model" to DeviceInfo.model,
        "os_version" to DeviceInfo.osVersion,
    )
}
