package io.tormera.sdk

/**
 * What TormeraAdController hands to the AdActivity it starts, registered in AdCommunications under id.
 */
internal class AdCommunication(
    val playerAdItem: PlayerAdItem,
    val showListener: ShowListener,
    val repository: AdRepository,
    val appSheetDisplayController: AppSheetDisplayController,
    val impressionTracker: ImpressionTracker,
    val networkMonitor: NetworkMonitor,
    val configProvider: ConfigProvider,
    val rewardsManager: RewardsManager,
    val imageLoader: ImageLoader,
    val id: String,
) {
    /** A rewarded ad's end screen offers the reward. */
    val rewardStyle: Boolean
        get() = playerAdItem.adType == AdType.REWARDED
}
