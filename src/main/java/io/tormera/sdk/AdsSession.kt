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
 * full-screen ads (TormeraAdController). Banners and the claim screen (BannerAdController, ClaimRewardController)
 * stay parked.
 */
internal class AdsSession(
    context: Context,
    provider: ComponentProvider,
    private val analytics: EventTracker,
    appContext: Context,
    apiKey: String,
) {
    private val networkMonitor = provider.networkMonitor

    val breathMonitor = BreathMonitor(
        provider.startTime,
        networkMonitor,
        AppStateMonitor(TagLogger("AppStateMonitor"), Dispatchers.Main, ProcessLifecycleOwner.get()),
        analytics,
        TagLogger("BreathMonitor"),
    )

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

    private val fileSystem = FileSystem(java.io.File(appContext.cacheDir, "tormera"))

    private val imageLoader = ImageLoaderImpl(httpClient, ImageCacheImpl(fileSystem, TagLogger("ImageCache")), TagLogger("ImageLoader"))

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
        analytics.countInitializeAttempt()
        synchronizer.start()
        analyticsSynchronizer.start()
        manifestSynchronizer.fetchAsync(SyncTrigger.INITIALIZATION, networkMonitor.state.networkType)
        analytics.trackEvent(AnalyticEventMeta.InitializeEvents.initializeSuccess)
    }

    private val repository = AdRepository(analytics, provider.adEvents, AdStore(provider.storage, fileSystem))

    private val adController = TormeraAdController(
        networkMonitor,
        repository,
        TagLogger("TormeraAdController"),
        provider.config,
        listOf(TrackerUrlFilter(provider.config)),
        AppSheetDisplayController.None,
        RewardsManager(),
        imageLoader,
        CachedAd(AdType3.FULLSCREEN, provider.storage, repository, TagLogger("CachedAd")),
    )

    /** The listener hears the show's end through a wrapper that sets the SDK's state back to idle. */
    suspend fun show(activity: Activity, adType: AdType, listener: ShowListener) =
        adController.showFullscreenAd(activity, adType, ShowListenerWrapper(listener, adType))

    fun createBanner(activity: Activity, listener: AdViewListener): TormeraAdView =
        throw ShowError(ShowError.Type.NO_AD_AVAILABLE, "banners are not built yet")

    fun fetchRewards() = TormeraRewards(emptyList(), emptyList())

    fun claimRewards(activity: Activity, listener: ClaimRewardsListener, onComplete: () -> Unit): Unit =
        throw ClaimRewardError(ClaimRewardError.Type.NO_UNCLAIMED_REWARDS)
}
