package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

/**
 * What a shown ad's behaviour works with: its impression tracker, the connection, the rewards, the settings and the
 * ad itself.
 */
internal open class AdSessionBase(
    val appStoreManager: ImpressionTracker,
    val networkMonitor: NetworkMonitor,
    val rewardsManager: RewardsManager,
    val configProvider: ConfigProvider,
    val ad: TormeraAdBase,
    val ioDispatcher: CoroutineDispatcher,
    val mainDispatcher: CoroutineDispatcher,
)
