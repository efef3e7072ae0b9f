package io.tormera.sdk

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient

/**
 * An initialized SDK: the background workers that BreathMonitor drives, wired as initializeCoroutine wires them
 * (the manifest with its ads' media, the ads' tracker URLs, the analytics events and MMP trackers), and the
 * ads (TormeraAdController: full-screen ads, banners through BannerAdController, the stored rewards) and the claim
 * screen (ClaimRewardController).
 */
internal class AdsSession(
    context: Context,
    provider: ComponentProvider,
    private val analytics: EventTracker,
    appContext: Context,
    apiKey: String,
) {
    /**
     * This one monitor is shared by the HTTP client, the workers and both controllers.
     */
    private val networkMonitor = provider.networkMonitor

    /**
     * ProcessLifecycleOwner follows the whole app's foreground state, not any one activity.
     */
    private val appStateMonitor = AppStateMonitor(TagLogger("AppStateMonitor"), Dispatchers.Main, ProcessLifecycleOwner.get())

    val breathMonitor = BreathMonitor(
        provider.startTime,
        networkMonitor,
        appStateMonitor,
        analytics,
        TagLogger("BreathMonitor"),
    )

    /**
     * Each timeout is 60 s, and callTimeout bounds the whole call. NetworkCheckInterceptor is an
     * application interceptor, so it runs once per call, before any connection is made.
     */
    private val httpClient = HttpNetworkClient(
        networkMonitor,
        TagLogger("HttpClient"),
        OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .callTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(NetworkCheckInterceptor(networkMonitor))
            .build(),
    )

    /**
     * The files live in the cache directory, which Android may clear; an ad whose file is gone is
     * loaded with an Empty asset.
     */
    private val fileSystem = FileSystem(java.io.File(appContext.cacheDir, "tormera"))

    private val imageLoader = ImageLoaderImpl(httpClient, ImageCacheImpl(fileSystem, TagLogger("ImageCache")), TagLogger("ImageLoader"))

    /**
     * The synchronizer is listed in the group and also called directly in start for the first
     * fetch.
     */
    private val manifestSynchronizer = ManifestSynchronizer(
        AdLoader(
            appContext,
            ManifestLoader(apiKey, provider.idProvider, provider.adEvents, httpClient, TagLogger("ManifestLoader")),
            provider.storage,
            TagLogger("AdLoader"),
            AssetLoader(httpClient, fileSystem, TagLogger("AssetLoader")),
            imageLoader,
        ),
        breathMonitor,
        TagLogger("ManifestSynchronizer"),
        Dispatchers.IO,
    )

    /** The manifest, then the ads' tracker URLs. */
    val synchronizer: Synchronizer = DataSynchronizerGroup(
        listOf(
            manifestSynchronizer,
            AsyncSynchronizer(
                breathMonitor,
                provider.adEvents,
                listOf(
                    TrackingService(
                        provider.idProvider,
                        httpClient,
                        provider.adEvents,
                        TrackerUrlFilter(provider.config),
                        TagLogger("TrackingService"),
                        Dispatchers.IO,
                    ),
                ),
                TagLogger("TrackingSynchronizer"),
                Dispatchers.IO,
            ),
        ),
    )

    /** The analytics events and the MMP trackers. */
    val analyticsSynchronizer: Synchronizer = AsyncSynchronizer(
        breathMonitor,
        analytics,
        listOf(
            AnalyticsEventSender(
                apiKey,
                analytics,
                httpClient,
                { provider.storage.getManifest()?.manifest?.credentials?.token },
                TagLogger("AnalyticsEventSender"),
                Dispatchers.IO,
            ),
            MmpTrackerSender(apiKey, analytics, httpClient, TagLogger("MmpTrackerSender"), Dispatchers.IO),
        ),
        TagLogger("AnalyticsSynchronizer"),
        Dispatchers.IO,
    )

    /**
     * Starts the workers and fetches the manifest once before answering.
     */
    suspend fun start() {
        // The attempt is counted first, so starts that fail are counted too.
        analytics.countInitializeAttempt()
        synchronizer.start()
        analyticsSynchronizer.start()
        // The first fetch is tagged INITIALIZATION and carries the current network type.
        manifestSynchronizer.fetchAsync(SyncTrigger.INITIALIZATION, networkMonitor.state.networkType)
        rewardsManager.syncRewards()
        // Success is tracked only if no earlier step threw.
        analytics.trackEvent(AnalyticEventMeta.InitializeEvents.initializeSuccess)
    }

    /**
     * Properties initialize top to bottom, so repository and rewardsManager must stay above
     * adController and claimRewardController, which read them.
     */
    private val repository = AdRepository(analytics, provider.adEvents, AdStore(provider.storage, fileSystem))

    private val rewardsManager = RewardsManager(provider.rewards, TagLogger("RewardsManager"))

    /**
     * Full-screen ads and banners pick through separate CachedAd instances, each with its own
     * AdType3 key. Each tracker filter is a new TrackerUrlFilter over the same config.
     */
    private val adController = TormeraAdController(
        networkMonitor,
        repository,
        TagLogger("TormeraAdController"),
        provider.config,
        listOf(TrackerUrlFilter(provider.config)),
        AppSheetDisplayController.None,
        rewardsManager,
        imageLoader,
        CachedAd(AdType3.FULLSCREEN, provider.storage, repository, TagLogger("CachedAd")),
        BannerAdController(
            appStateMonitor,
            provider.storage,
            repository,
            provider.config,
            networkMonitor,
            rewardsManager,
            CompositeTrackerFilter(listOf(TrackerUrlFilter(provider.config))),
            imageLoader,
            CachedAd(AdType3.BANNER, provider.storage, repository, TagLogger("BannerAdPicker")),
            TagLogger("BannerAdController"),
            Dispatchers.Main,
        ),
    )

    /** The listener hears the show's end through a wrapper that sets the SDK's state back to idle. */
    suspend fun show(activity: Activity, adType: AdType, listener: ShowListener) =
        adController.showFullscreenAd(activity, adType, ShowListenerWrapper(listener, adType))

    /**
     * Unlike show, this is not suspending.
     */
    fun createBanner(activity: Activity, listener: AdViewListener): TormeraAdView = adController.createAdView(activity, listener)

    fun fetchRewards() = adController.getRewards()

    private val claimRewardController = ClaimRewardController(
        networkMonitor,
        repository,
        rewardsManager,
        AppStoreManager(repository),
        AppSheetDisplayController.None,
        provider.config,
        imageLoader,
        TagLogger("ClaimRewardController"),
    )

    suspend fun claimRewards(activity: Activity, listener: ClaimRewardsListener, onComplete: () -> Unit) =
        claimRewardController.showClaimRewardScreen(activity, listener, onComplete)
}
