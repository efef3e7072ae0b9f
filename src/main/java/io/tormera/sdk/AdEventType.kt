/*
 * Lists ad lifecycle and video progress events, each also available as a lowercased name.
 */
package io.tormera.sdk

enum class AdEventType {
    IMPRESSION,
    REWARD_CLICK,
    REWARD_IMPRESSION,
    SKIP,
    AD_REWARD,
    VIDEO_START,
    VIDEO_1ST_QUARTILE,
    VIDEO_MIDPOINT,
    VIDEO_3RD_QUARTILE,
    VIDEO_END;

    fun toLowerCaseName() = name.lowercase()
}
