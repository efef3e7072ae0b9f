/*
 * Runs a refresh loop that shows banner ads in the views created for activities. A coroutine on
 * the main dispatcher picks a cached ad and builds its tracking and reward objects. It then pushes
 * the content into every registered view and notifies the listeners of the most recently
 * registered activity. The loop starts on onStart and app foreground, stops on onStop and app
 * background, and is cancelled when the last view is destroyed. Visible time is carried across
 * stops, and a regained connection triggers an extra show while the loop runs.
 */
package io.tormera.sdk

import android.app.Activity
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BannerAdController(
    monitor: AppStateMonitor,
    private val bannerStorage: BannerHost,
    private val repository: AdRepository,
    private val configProvider: ConfigProvider,
    private val networkMonitor: NetworkMonitor,
    private val rewardsManager: RewardsManager,
    private val adTrackerFilter: TrackerFilter,
    private val imageLoader: ImageLoader,
    private val bannerAdPicker: CachedAd,
    private val logger: Logger2,
    private val mainDispatcher: CoroutineDispatcher
) : AdViewActionListener, AdViewClickListener {

    private var banners: List<CreatedBannerContext> = emptyList()
    private val shownAdIds = mutableListOf<Int>()
    /**
     * True while the loop should keep running; getAndSet makes start and stop take effect only
     * once per transition.
     */
    internal val isRunning = AtomicBoolean(false)

    private var trackingJob: kotlinx.coroutines.Job? = null
    private var impressionStartTime = 0L
    private var accumulatedViewTime = 0L
    /**
     * With no meta or no timeout set this is 30 * 1000 = 30000 ms; a 45 second setting gives 45000
     * ms.
     */
    private val refreshIntervalMs: Long = (configProvider.getMeta()?.bannerAdRollerTimeoutSeconds ?: 30) * 1000L
    private var isEnabled = true
    private var isForeground = true
    /**
     * Set only when the app goes to the background while the loop runs, so the foreground restarts
     * just a loop paused that way.
     */
    private var resumePending = false
    /**
     * Hash of the activity whose view was created last; only that activity's listeners hear shows,
     * failures and clicks.
     */
    private var targetAdId: Int? = null
    /**
     * Reward controller of the most recently shown banner; it stays null until a banner has been
     * shown, so earlier clicks reach no controller.
     */
    private var bannerSession: RewardAdController? = null
    /**
     * Cleared on the first pass and never set again, so only the first loop ever launched shows
     * without waiting.
     */
    private var skipFirstTick = true

    /**
     * A foreground event resumes the loop only when resumePending was set by an earlier background
     * event.
     */
    private fun isVisible() = isForeground && isEnabled && resumePending

    private val monitorSubscription = monitor.addObserver { event ->
        when (event.state) {
            AppStateMonitor.AppState.State.BACKGROUND -> {
                isForeground = false
                if (isRunning.get()) {
                    resumePending = true
                    stopTracking()
                }
            }
            AppStateMonitor.AppState.State.FOREGROUND -> {
                isForeground = true
                if (isVisible()) {
                    resumePending = false
                    startTracking()
                }
            }
            else -> Unit
        }
    }

    /**
     * Each report of a connected network launches a separate coroutine; disconnections are
     * ignored.
     */
    private val networkSubscription = networkMonitor.addObserver { state ->
        if (!state.connected) return@addObserver
        CoroutineScope(mainDispatcher).launch {
            BannerImpressionLoop(this@BannerAdController)
        }
    }

    /**
     * A banner view for the activity, shown by the refresh loop while it is attached; the activity's listeners hear
     * the shows and clicks.
     */
    fun createAdView(activity: Activity, listener: AdViewListener): TormeraAdView {
        val view = TormeraAdView(activity, this)
        // Each new view retargets listener notifications to its activity, while views of earlier
        // activities stay registered.
        targetAdId = activity.hashCode()
        banners = banners + CreatedBannerContext(activity.hashCode(), view, listener)
        return view
    }

    override fun onViewDestroyed(view: TormeraAdView) {
        // Drops the destroyed view; once none remain, the loop coroutine is cancelled and cleared.
        banners = banners.filter { it.view != view }
        if (banners.isEmpty()) {
            trackingJob?.cancel()
            trackingJob = null
        }
    }

    internal suspend fun fetchAndShowBanner(roller: BannerAdController) {
        // Only listeners of the last created activity are notified, while the content below goes
        // to every registered view.
        val deliveryContexts: List<CreatedBannerContext> = roller.banners.filter {
            it.activityHash == roller.targetAdId
        }

        val selectedResult: AdSlot? = roller.bannerAdPicker.pickAd()
        // With no cached ad, each targeted listener gets a NO_AD_AVAILABLE failure and the views
        // keep their current content.
        if (selectedResult == null) {
            val event = ShowError.Type.NO_AD_AVAILABLE
            for (deliveryContext in deliveryContexts) {
                deliveryContext.listener.onShowFailed(ShowError(event))
            }
            return
        }

        val sessId: String = UUID.randomUUID().toString()
        val media = Ad(type = AdType.BANNER, sessionId = sessId, ad = selectedResult.ad)
        val itemRef = media.advertising.targetApp
        val thumbUrl: String? = itemRef.iconUrl
        val trackerLabel: String = itemRef.storeName
        val rawImage: LocalImage? = thumbUrl?.let { roller.imageLoader.load(it) }

        val scanner = ImpressionTracker(
            adTrackerFilter = roller.adTrackerFilter,
            ad = media,
            repository = roller.repository,
            logger = TagLogger("Banner" + ImpressionTracker::class.simpleName!!),
            mainDispatcher = Dispatchers.Main,
        )
        val logic = BannerAd(
            appStoreManager = scanner,
            bannerStorage = roller.bannerStorage,
            networkMonitor = roller.networkMonitor,
            rewardsManager = roller.rewardsManager,
            configProvider = roller.configProvider,
            ad = media,
            ioDispatcher = Dispatchers.IO,
            mainDispatcher = Dispatchers.Main,
        )
        val innerAdCtrl = RewardAdController(
            context = logic,
            logger = TagLogger(RewardAdController::class.java.simpleName)
        )
        roller.bannerSession = innerAdCtrl

        val displayText: String = trackerLabel
        val thumbObj: LocalImage? = rawImage
        val adTag: String = media.advertising.id
        val alreadyGiven: Boolean = innerAdCtrl.rewardStore.containsBanner(adTag)
        val netEngine: NetworkMonitor.NetworkState = roller.networkMonitor.state
        // Marked as installed only when the reward store already holds this ad's banner reward and
        // the device is offline.
        val canClaim: Boolean = alreadyGiven && !netEngine.connected

        val optInState = BannerContent(toDownload = displayText,
            headerIcon = thumbObj,
            hasInstalled = canClaim,
            adsClickListener = roller)
        for (viewCtx in roller.banners) {
            viewCtx.view.updateContent(optInState)
        }

        val itemRefId: List<String> = emptyList()
        val meta = if (itemRefId.isNotEmpty()) {
            AnalyticEventMeta("show_impression", stringListPayload = hashMapOf("event_object_ids" to itemRefId))
        } else {
            AnalyticEventMeta("show_impression")
        }
        val tracker: EventTracker = roller.repository.analytics()
        tracker.trackAdEvent(meta, media, null, null, Priority.MEDIUM)

        for (deliveryContext in deliveryContexts) {
            deliveryContext.listener.onShowImpression(adId = sessId)
        }
    }

    fun startTracking() {
        // Does nothing when there are no views, or when an earlier call already set isRunning.
        if (banners.isEmpty()) return
        if (isRunning.getAndSet(true)) return

        val activeTask = trackingJob
        if (activeTask != null && !activeTask.isCancelled) return

        repository.analytics().trackEvent(
            AnalyticEventMeta("show_succeeded"), AdType.BANNER
        )
        impressionStartTime = System.currentTimeMillis()

        trackingJob = CoroutineScope(mainDispatcher).launch {
            while (isRunning.get()) {
                // The first banner is shown right away; later ones wait out the rest of the refresh interval.
                if (skipFirstTick) {
                    skipFirstTick = false
                } else {
                    // Counts visible time only. With a 30000 ms interval, 10000 ms accumulated and
                    // 5000 ms since the start, the loop waits 15000 ms.
                    val totalTime = accumulatedViewTime + (System.currentTimeMillis() - impressionStartTime)

                    val delayTime: Long
                    if (totalTime > refreshIntervalMs) {
                        // After a completed wait the total is at least the interval; above it, the
                        // count restarts from now and a full interval is waited.
                        accumulatedViewTime = 0L
                        impressionStartTime = System.currentTimeMillis()
                        delayTime = refreshIntervalMs
                    } else {
                        delayTime = refreshIntervalMs - totalTime
                    }

                    delay(delayTime)
                }

                fetchAndShowBanner(this@BannerAdController)
            }
        }
    }

    fun stopTracking() {
        if (banners.isEmpty()) return
        if (!isRunning.getAndSet(false)) return

        val tracker = repository.analytics()
        val meta = AnalyticEventMeta("show_complete", hashMapOf("reason" to ""))
        tracker.trackEvent(meta, AdType.BANNER)

        // Keeps this stretch's visible time, so the next start waits only the rest of the
        // interval.
        accumulatedViewTime += System.currentTimeMillis() - impressionStartTime
        trackingJob?.cancel()
        trackingJob = null
    }

    override fun onAdViewClicked(
        activity: Activity?,
        clickSource: ClickSource
    ) {
        if (activity == null) return

        // While offline, every view is switched to its install-click state before the click is
        // forwarded.
        val canClaim = !networkMonitor.state.connected
        if (canClaim) {
            for (ctx in banners) {
                ctx.view.onInstallClickUpdateUI(true)
            }
        }

        bannerSession?.onAdClick(activity, clickSource)
        banners.filter { it.activityHash == targetAdId }.forEach { it.listener.onAdClicked() }
    }

    override fun onStart() {
        repository.analytics().countShowAttempt(AdType.BANNER)
        startTracking()
    }

    override fun onStop() {
        repository.analytics().countHideAttempt(AdType.BANNER)
        stopTracking()
    }
}

/** Shows the next banner at once, as the connection comes back, while the banners' refresh loop runs. */
internal suspend fun BannerImpressionLoop(roller: BannerAdController) {
    // Checks isRunning first, so a reconnect while the loop is stopped shows nothing.
    if (roller.isRunning.get()) roller.fetchAndShowBanner(roller)
}
