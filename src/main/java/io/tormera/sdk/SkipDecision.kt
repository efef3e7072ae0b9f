package io.tormera.sdk

/**
 * What a skip leads to: LOWER ends the ad, EXPAND opens the end screen, CONFIRM asks first (a rewarded ad loses
 * its reward).
 */
internal enum class SkipDecision {
    LOWER,
    EXPAND,
    /**
     * CONFIRM waits for the user's answer before anything ends.
     */
    CONFIRM,
}
