package io.tormera.sdk

/**
 * The stages of an ad's video that ShowListener.onShowPlaybackEvent reports.
 */
enum class PlaybackEvent {
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE;

    /**
     * e.g. FIRST_QUARTILE gives "first_quartile".
     */
    fun raw(): String = name.lowercase()
}

/**
 * A playback stage with the tracker event it sends.
 */
internal enum class PlaybackProgress(val eventType: AdEventType, val event: PlaybackEvent) {
    /**
     * In playback order: start, then 25%, 50% and 75% of the video.
     */
    START(AdEventType.VIDEO_START, PlaybackEvent.START),
    FIRST_QUARTILE(AdEventType.VIDEO_1ST_QUARTILE, PlaybackEvent.FIRST_QUARTILE),
    MIDPOINT(AdEventType.VIDEO_MIDPOINT, PlaybackEvent.MIDPOINT),
    THIRD_QUARTILE(AdEventType.VIDEO_3RD_QUARTILE, PlaybackEvent.THIRD_QUARTILE),
}

/**
 * Hears a player's progress (position and duration in ms), its end and its failure.
 */
internal interface PlaybackListener {
    /**
     * position is the current point and el the duration, both in ms.
     */
    fun onProgress(position: Float, el: Float)

    fun onFinish()

    fun onError(showError: ShowError)
}
