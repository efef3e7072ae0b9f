package io.tormera.sdk

/**
 * Every field must be assigned before it is read, or access throws.
 */
internal class DeviceIdentifiers {
    lateinit var cookie: ClientIdStore
    lateinit var androidId: AndroidIdProvider
    lateinit var advertisingId: AdvertisingId
    lateinit var deviceInfo: DeviceInfo
}
