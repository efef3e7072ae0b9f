package io.tormera.sdk

/**
 * The when has no else branch, so adding an AdEventType fails to compile until it is mapped here.
 * Each type returns its own list from the ad's tracker.
 */
internal object EventUrlResolver {

    fun getUrlsForEvent(
        advertising: Advertising,
        type: AdEventType,
    ) = when (type) {
        AdEventType.IMPRESSION -> advertising.tracker.impression
        AdEventType.REWARD_CLICK -> advertising.tracker.rewardClick
        AdEventType.REWARD_IMPRESSION -> advertising.tracker.rewardImpression
        AdEventType.SKIP -> advertising.tracker.skip
        AdEventType.AD_REWARD -> advertising.tracker.adReward
        AdEventType.VIDEO_START -> advertising.tracker.videoStart
        AdEventType.VIDEO_1ST_QUARTILE -> advertising.tracker.video1stQuartile
        AdEventType.VIDEO_MIDPOINT -> advertising.tracker.videoMidpoint
        AdEventType.VIDEO_3RD_QUARTILE -> advertising.tracker.video3rdQuartile
        AdEventType.VIDEO_END -> advertising.tracker.videoEnd
    }.asList()
}
