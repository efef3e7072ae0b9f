/*
 * Bundles the monitor, providers, managers, repository, reward list, listener, image loader, close
 * callback and id so they are passed together as one value.
 */
package io.tormera.sdk

internal data class ClaimRewardActivityCommunication(
    val networkMonitor: NetworkMonitor,
    val configProvider: ConfigProvider,
    val appStoreManager: AppStoreManager,
    val appSheetDisplayController: AppSheetDisplayController,
    val repository: AdRepository,
    val rewardsManager: RewardsManager,
    val rewards: List<Reward2>,
    val listener: ClaimRewardsListener,
    val imageLoader: ImageLoader,
    val closed: () -> Unit,
    val id: String
)
