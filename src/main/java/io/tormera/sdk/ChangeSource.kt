package io.tormera.sdk

/**
 * What a breath of BreathMonitor came from.
 */
enum class ChangeSource {
    NETWORK,
    APP,
}
