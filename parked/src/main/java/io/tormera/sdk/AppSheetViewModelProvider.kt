/*
 * Eagerly builds one AppSheetViewModel from the injected services when the provider is
 * constructed, and exposes it as viewModel.
 */
package io.tormera.sdk

internal class AppSheetViewModelProvider(
    networkMonitor: NetworkMonitor,
    rewardsManager: RewardsManager,
    repository: AdRepository,
    configProvider: ConfigProvider,
    imageLoader: ImageLoader,
    appStoreManager: AppStoreManager,
    appSheetDisplayController: AppSheetDisplayController,
) {

    /**
     * Arguments are positional, and here repository comes before rewardsManager, the reverse of
     * this class's parameters, so keep the order AppSheetViewModel's constructor expects.
     */
    val viewModel: AppSheetViewModel =
        AppSheetViewModel(
            networkMonitor,
            repository,
            rewardsManager,
            appStoreManager,
            appSheetDisplayController,
            configProvider,
            imageLoader,
            TagLogger(ClassNames.tagOf(AppSheetViewModel::class.java))
        )
}
