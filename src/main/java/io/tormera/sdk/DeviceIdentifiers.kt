package io.tormera.sdk

import java.util.UUID

/**
 * Every field must be assigned before it is read, or access throws.
 */
internal class DeviceIdentifiers {
    lateinit var cookie: ClientIdStore
    lateinit var androidId: AndroidIdProvider
    lateinit var advertisingId: AdvertisingId
    lateinit var deviceInfo: DeviceInfo

    /** The id of this run of the app, which stored events carry. */
    val sessionId: String = UUID.randomUUID().toString()
}
