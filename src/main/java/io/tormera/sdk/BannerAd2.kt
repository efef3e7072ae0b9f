/*
 * Binds a banner host to the shared session behaviour of AdSessionBase, handing every other
 * dependency, including both dispatchers, straight to the base constructor.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class BannerAd(
    val bannerStorage: BannerHost,
    appStoreManager: ImpressionTracker,
    networkMonitor: NetworkMonitor,
    rewardsManager: RewardsManager,
    configProvider: ConfigProvider,
    ad: Ad,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher,
) : AdSessionBase(
    appStoreManager = appStoreManager,
    networkMonitor = networkMonitor,
    rewardsManager = rewardsManager,
    configProvider = configProvider,
    ad = ad,
    ioDispatcher = ioDispatcher,
    mainDispatcher = mainDispatcher
)
