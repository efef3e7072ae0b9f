/*
 * Builds every runtime component of the ad SDK, wires them into one TormeraAdsSession, publishes
 * that session and reports success. Components are built in dependency order: network monitor and
 * HTTP client first, then storage, caches, pickers and display helpers, then trackers, loaders and
 * synchronizers, and finally the presenter and managers. Many later constructors read back
 * properties already set on the session, so each assignment must stay above the code that reads
 * it. Only after the session is stored on TormeraAds and started does it queue the initialized
 * event, set the state to IDLE and call the listener on the main dispatcher.
 */
package io.tormera.sdk

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

@Suppress("LongParameterList")
internal suspend fun initializeCoroutine(
    context: Context,
    repository: AdRepository,
    analytics: AnalyticsTracker,
    appContext: Context,
    apiKey: String,
    initListener: InitializationListener
) {
    // The network monitor is built from the passed context, while storage, caches, file system and
    // the ID provider below use appContext.
    val networkMonitor = ComponentProvider.provideNetworkMonitor(context)
    val session = TormeraAdsSession(networkMonitor, repository, Logger(logTag(TormeraAdsSession::class.java)))
    // The breath interval goes only into BreathMonitor, which the manifest, analytics and asset
    // synchronizers and the data sync manager all share.
    val breathInterval = ComponentProvider.breathInterval
    val idProvider = ComponentProvider.provideIdProvider(appContext)

    // All four OkHttp timeouts are 60 seconds, and the interceptor gets the same network monitor
    // the client itself is given.
    val httpClient =
        HttpClient(
            networkMonitor,
            Logger(logTag(HttpClient::class.java)),
            OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .callTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(NetworkInterceptor(networkMonitor))
                .build()
        )
    val storage = ComponentProvider.provideStorage(appContext)
    val manifestCache = ComponentProvider.provideManifestCache(appContext)
    val configProvider = ComponentProvider.provideConfigProvider(appContext)

    // This one config provider is shared by the session, display controller, cache cleaner,
    // tracker filters, presenter and banner manager.
    session.configProvider = configProvider

    val fileSystem = FileSystem(appContext, Logger(logTag(FileSystem::class.java)))
    session.fileSystem = fileSystem

    // Both pickers share one storage and a root path from the same file system, differing only in
    // advertising source and log tag.
    session.fullscreenAdPicker =
        AdPicker(
            AdvertisingSource.FULLSCREEN,
            storage,
            StoragePath(fileSystem.rootPath),
            session.repository,
            Logger(logTag(AdPicker::class.java))
        )

    // The banner picker's log tag is the literal prefix "Banner" plus the class's simple name,
    // giving "BannerAdPicker".
    session.bannerAdPicker =
        AdPicker(
            AdvertisingSource.BANNER,
            storage,
            StoragePath(session.fileSystem.rootPath),
            session.repository,
            Logger("Banner" + AdPicker::class.simpleName!!)
        )

    val imageCache = ImageCacheImpl(session.fileSystem, Logger(logTag(ImageCacheImpl::class.java)))
    session.imageCache = imageCache

    session.imageLoader =
        ImageLoaderImpl(httpClient, imageCache, Logger(logTag(ImageLoaderImpl::class.java)))

    session.cache =
        AssetStore(
            session.fileSystem,
            Logger(logTag(AssetStore::class.java))
        )

    session.appSheetDisplayController =
        AppSheetDisplayControllerImpl(
            session.networkMonitor,
            configProvider,
            appContext,
            Logger(logTag(AppSheetDisplayControllerImpl::class.java)),
            Dispatchers.IO,
            Dispatchers.Main
        )

    // Reads session.cache, session.imageCache and session.appSheetDisplayController, so those
    // three must be assigned above this point.
    session.adAssetCacheCleaner =
        AdAssetCacheCleanerImpl(
            configProvider,
            session.cache,
            session.imageCache,
            session.repository.adStore(),
            session.repository.rewardStore(),
            session.appSheetDisplayController,
            Logger(logTag(AdAssetCacheCleanerImpl::class.java))
        )

    // ProcessLifecycleOwner.get() observes the lifecycle of the whole app process, not a single
    // activity.
    val appStateMonitor =
        AppStateMonitor(
            Logger(logTag(AppStateMonitor::class.java)),
            Dispatchers.Main,
            ProcessLifecycleOwner.get()
        )
    session.appStateMonitor = appStateMonitor

    session.breathMonitor =
        BreathMonitor(
            breathInterval,
            session.networkMonitor,
            appStateMonitor,
            session.repository.analyticsTracker(),
            Logger(logTag(BreathMonitor::class.java))
        )

    // Each tracker gets its own filter: config-based for URL resolution, placement-based for the
    // tracking service, and a no-op filter for rewards.
    session.adTrackers =
        listOf(
            TrackingUrlResolver(
                idProvider,
                httpClient,
                session.repository,
                ConfigTrackerFilter(configProvider),
                Logger(logTag(TrackingUrlResolver::class.java)),
                Dispatchers.IO
            ),
            TrackingService(
                idProvider,
                httpClient,
                session.repository,
                PlacementFilter(configProvider),
                Logger(logTag(TrackingService::class.java)),
                Dispatchers.IO
            ),
            RewardTracker(
                idProvider,
                httpClient,
                session.repository,
                NoOpFilter(),
                Logger(logTag(RewardTracker::class.java)),
                Dispatchers.IO
            )
        )

    // Separate filter instances in the same order as the trackers above; this list is later
    // wrapped in a TrackerFilterChain for the event handler and the banner manager.
    session.adTrackerFilters = listOf(
        ConfigTrackerFilter(configProvider),
        PlacementFilter(configProvider),
        NoOpFilter()
    )

    session.appStore =
        DefaultAppStore(
            Logger(logTag(DefaultAppStore::class.java)),
            session.adTrackers,
            session.appStateMonitor
        )

    val assetDownloader =
        AssetDownloader(httpClient, session.cache, Logger(logTag(AssetDownloader::class.java)))

    val assetLoader =
        AssetLoader(
            assetDownloader,
            session.imageLoader,
            Logger(logTag(AssetLoader::class.java)),
            Dispatchers.IO
        )

    val adSdkClient =
        AdSdkClient(
            apiKey,
            idProvider,
            session.repository,
            httpClient,
            Logger(logTag(AdSdkClient::class.java))
        )

    // The same storage object fills three of this constructor's slots.
    val adLoader =
        AdLoader(
            appContext,
            adSdkClient,
            session.repository,
            storage,
            storage,
            manifestCache,
            storage,
            session.adAssetCacheCleaner,
            session.appSheetDisplayController,
            assetLoader,
            Logger(logTag(AdLoader::class.java)),
            Dispatchers.IO
        )

    session.manifestSynchronizer =
        ManifestSynchronizer(
            adLoader,
            session.breathMonitor,
            Logger(logTag(ManifestSynchronizer::class.java)),
            Dispatchers.IO
        )

    // Local copies of session properties just assigned above, used to build the synchronizers that
    // follow.
    val breathMonitor = session.breathMonitor
    val sessionRepository = session.repository
    val manifestSynchronizer = session.manifestSynchronizer
    val adTrackers = session.adTrackers

    val assetSynchronizer =
        AssetSynchronizer(
            breathMonitor,
            sessionRepository.adStore(),
            assetLoader,
            Logger(logTag(AssetSynchronizer::class.java)),
            Dispatchers.IO
        )
    val trackingEventStore = sessionRepository.trackingEventStore()
    val trackingEventSender =
        TrackingEventSender(adTrackers, Logger(logTag(TrackingEventSender::class.java)), Dispatchers.IO)

    // Three synchronizers are grouped into one, in the order manifest, analytics, asset, and all
    // three share the same breath monitor.
    session.synchronizer =
        CompositeSynchronizer(
            listOf(
                manifestSynchronizer,
                AnalyticsSynchronizer(
                    breathMonitor,
                    trackingEventStore,
                    trackingEventSender,
                    Logger(logTag(AnalyticsSynchronizer::class.java)),
                    Dispatchers.IO
                ),
                assetSynchronizer
            )
        )

    session.rewardsManager =
        RewardsManager(
            session.networkMonitor,
            session.repository.rewardStore(),
            session.adAssetCacheCleaner,
            session.appSheetDisplayController,
            Logger(logTag(RewardsManager::class.java)),
            Dispatchers.IO
        )

    // A fresh TrackerFilterChain is created here and another for the banner manager, both over the
    // same filter list.
    val adEventHandler =
        DefaultAdEventHandler(
            Logger(logTag(AdEventHandler::class.java)),
            session.repository,
            TrackerFilterChain(session.adTrackerFilters),
            session.appStore,
            Dispatchers.Main,
            Dispatchers.IO
        )

    session.adPresenter =
        AdPresenter(
            session.networkMonitor,
            session.rewardsManager,
            session.repository,
            configProvider,
            session.imageLoader,
            adEventHandler,
            session.appSheetDisplayController
        )

    // The analytics and manifest senders both use the API key and the shared HTTP client; only the
    // manifest sender also gets the manifest cache's store.
    val dataSenders =
        listOf(
            AnalyticsSender(
                apiKey,
                session.repository,
                httpClient,
                Logger(logTag(AnalyticsSender::class.java)),
                Dispatchers.IO
            ),
            ManifestSender(
                apiKey,
                session.repository,
                httpClient,
                manifestCache.store,
                Logger(logTag(ManifestSender::class.java)),
                Dispatchers.IO
            )
        )

    session.dataSyncManager =
        DataSyncManager(
            session.breathMonitor,
            session.repository.analyticsTracker(),
            dataSenders,
            Logger(logTag(DataSyncManager::class.java)),
            Dispatchers.IO
        )

    session.bannerAdManager =
        BannerAdManager(
            session.appStateMonitor,
            storage,
            session.repository,
            session.appStore,
            configProvider,
            session.networkMonitor,
            session.rewardsManager,
            TrackerFilterChain(session.adTrackerFilters),
            session.imageLoader,
            session.bannerAdPicker,
            Logger(logTag(BannerAdManager::class.java)),
            Dispatchers.Main
        )

    // The session is published on TormeraAds before start() is called on it, and both happen
    // before the initialized event is queued and the state becomes IDLE.
    TormeraAds.session = session
    TormeraAds.session?.start()

    analytics.enqueue(AnalyticEventMeta.Events.initialized)

    TormeraAds.state = TormeraAds.Companion.TormeraAdsState.IDLE

    // The success callback runs in a new scope on the main dispatcher, matching how
    // InitFailureHandler delivers failures.
    CoroutineScope(TormeraAds.dispatcherProvider.main).launch {
        initListener.onInitialized()
    }
}
