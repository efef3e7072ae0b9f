package io.tormera.sdk

/**
 * How an ad's install offer is shown: SMALL beside the playing video, FULLSCREEN as the end screen.
 */
internal enum class AdSize {
    FULLSCREEN,
    SMALL,
}
