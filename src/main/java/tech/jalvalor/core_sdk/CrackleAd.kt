package tech.jalvalor.core_sdk

/**
 * A loaded ad as the publisher sees it: its eCPM and, for banners, the size of the shown view.
 */
data class CrackleAd(
    var eCpm: Double,
    var width: Int = 0,
    var height: Int = 0,
)
