package io.tormera.sdk

/**
 * An ad being shown, whose events are tracked.
 */
internal interface TormeraAdBase {
    val adType: AdType
    val advertising: Advertising
    val id: String
}
