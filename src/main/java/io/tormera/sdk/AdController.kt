package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import kotlin.coroutines.CoroutineContext

/**
 * The base of a banner ad's behaviour (RewardAdController): a click online opens the advertised app's store page;
 * offline it earns a reward, kept until the app is installed or the reward retrieved.
 */
internal abstract class AdController(
    context: AdSessionBase,
    protected val logger: Logger2,
) {
    private val impressionTracker = context.appStoreManager
    /**
     * The connection state is read on each call, so a click made just after reconnecting opens the
     * store.
     */
    private val networkMonitor = context.networkMonitor
    protected val rewardsManager = context.rewardsManager
    protected val ad = context.ad
    protected val dispatcher: CoroutineContext = context.ioDispatcher
    protected var installedPackageInfo: Reward? = null
    protected var storeOpened = false
    protected var clickSource: ClickSource? = null

    /** The store can be reached only online. */
    protected fun shouldOpenStore(): Boolean = networkMonitor.state.connected

    protected fun trackClick(clickSource: ClickSource) = impressionTracker.trackClick(ad, clickSource)

    protected fun openStore(activity: Activity) = activity.openStore(ad.advertising)

    abstract fun refreshRewardState(retrieve: Boolean = false)

    abstract fun onAdClick(activity: Activity, clickSource: ClickSource)
}

/** An install click: its analytics event, then the ad's click trackers. */
internal fun ImpressionTracker.trackClick(ad: TormeraAdBase, clickSource: ClickSource) {
    // The HIGHEST-priority analytics event goes first, then the REWARD_CLICK tracker event, both
    // with the same clickSource.
    repository.analytics().trackAdEvent(AnalyticEventMeta("install_click"), ad, null, clickSource, Priority.HIGHEST)
    repository.events().track(AdEventType.REWARD_CLICK, ad, null, clickSource)
}

/** The store page of the advertised app; Android picks the store that answers it. */
internal fun Activity.openStore(advertising: Advertising) {
    // FLAG_ACTIVITY_NEW_TASK starts the store in its own task, apart from the ad's.
    startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + advertising.targetApp.storeId))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
