package io.tormera.sdk

/**
 * Whether an event happened online or offline.
 */
enum class ConnectionSource(val value: String) {
    ONLINE("online"),
    OFFLINE("offline"),
}
