package io.tormera.sdk

/**
 * The when has no else branch, so adding an AdEventType fails to compile until it is mapped here.
 * Each type returns its own list from trackingEvents.
 */
internal object EventUrlResolver {

    fun getUrlsForEvent(
        advertising: Advertising,
        type: AdEventType,
    ) = when (type) {
        AdEventType.Impression -> advertising.trackingEvents.impression
        AdEventType.Error -> advertising.trackingEvents.error
        AdEventType.Start -> advertising.trackingEvents.start
        AdEventType.FirstQuartile -> advertising.trackingEvents.firstQuartile
        AdEventType.MidPoint -> advertising.trackingEvents.midPoint
        AdEventType.ThirdQuartile -> advertising.trackingEvents.thirdQuartile
        AdEventType.Complete -> advertising.trackingEvents.complete
        AdEventType.Mute -> advertising.trackingEvents.mute
        AdEventType.Unmute -> advertising.trackingEvents.unmute
        AdEventType.Clicked -> advertising.trackingEvents.clicked
    }
}
