/*
 * Ad session that keeps the ShowListener as its own field. It passes every other dependency,
 * including both coroutine dispatchers, unchanged to AdSessionBase, which does the shared session
 * work.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class AdShowController(
    internal val listener: ShowListener,
    appStoreManager: ImpressionTracker,
    networkMonitor: NetworkMonitor,
    rewardsManager: RewardsManager,
    configProvider: ConfigProvider,
    ad: TormeraAdBase,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher
) :
    AdSessionBase(
        appStoreManager,
        networkMonitor,
        rewardsManager,
        configProvider,
        ad,
        ioDispatcher,
        mainDispatcher
    )
