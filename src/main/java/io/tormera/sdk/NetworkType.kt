package io.tormera.sdk

/**
 * The transport of the current network, as analytics name it.
 */
enum class NetworkType(val value: String) {
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    /**
     * These strings are what analytics record, so changing one changes reported data.
     */
    UNKNOWN("unknown"),
}
