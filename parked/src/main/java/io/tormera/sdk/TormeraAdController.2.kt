/*
 * Shows fullscreen ads, hands out banner views, reports rewards and runs a data sync, using
 * collaborators held as lateinit fields. To show an ad, showFullscreenAd takes a cached ad, wraps
 * it in a PlayerAdItem and then an AdCommunication, and registers that communication in the shared
 * AdCommunications registry. It then launches AdActivity with the communication id as an intent
 * extra. sync runs its steps in a fixed order and passes any failure back to the caller.
 * createAdView only delegates to the banner controller, and getRewards only reads from the rewards
 * manager.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.open.ads.AdActivity
import java.util.UUID
import kotlinx.coroutines.Dispatchers

class TormeraAdController(
    private val networkMonitor: NetworkMonitor,
    private val repository: AdRepository,
    private val logger: Logger2,
) {

    private lateinit var configProvider: ConfigProvider
    private lateinit var manifestSynchronizer: ManifestSynchronizer
    private lateinit var synchronizer: Synchronizer
    private lateinit var analyticsSynchronizer: AsyncSynchronizer
    private lateinit var analyticsFilters: List<TrackingUrlResolver>
    private lateinit var adTrackerFilters: List<TrackerFilter>
    private lateinit var appSheetDisplayController: AppSheetDisplayController
    private lateinit var rewardsManager: RewardsManager
    private lateinit var sessionStore: SessionStore
    private lateinit var appStore: AppStore
    private lateinit var adRequestTracker: AdRequestTracker
    private lateinit var fullscreenVideoAdPicker: AdSelector
    private lateinit var rewardedVideoAdPicker: AdSelector
    private lateinit var bannerAdRoller: BannerAdController
    private lateinit var adViewPool: BreathMonitor
    private lateinit var imageLoader: ImageLoader
    private lateinit var adRecordStore: AppSheetViewModelProvider
    private lateinit var appStateMonitor: AppStateMonitor
    private lateinit var adSessionTracker: AdSessionTracker
    private lateinit var adRequester: AdRequester

    /**
     * Wipes the datasources and syncs rewards before the main synchronizer runs. Any exception
     * from these steps is rethrown to the caller after the analytics synchronizer has been
     * released.
     */
    suspend fun sync() {
        try {
            manifestSynchronizer.performWipeDatasources()
            rewardsManager.syncRewards()

            analyticsSynchronizer.release()

            synchronizer.sync()
        } catch (e: Exception) {
            // Analytics are released even when the sync fails
            analyticsSynchronizer.release()
            throw e
        }
    }

    fun createAdView(activity: Activity, listener: AdViewListener): TormeraAdView =
        bannerAdRoller.createAdView(activity, listener)

    /**
     * Throws ShowError NO_AD_AVAILABLE when the picker returns null. Otherwise the listener gets
     * the impression session id before AdActivity is started.
     */
    suspend fun showFullscreenAd(activity: Activity, adType: AdType, showListener: ShowListener) {
        val selectedAdPlacement = fullscreenVideoAdPicker.pickAd()
        if (selectedAdPlacement == null) {
            throw ShowError(ShowError.Type.NO_AD_AVAILABLE)
        } else {
            // sessionId and the communication id come from two separate random UUIDs. The !! on
            // the pair's second element throws if a pick comes back without placement options.
            val playerAdItem = PlayerAdItem(
                adType = adType,
                sessionId = UUID.randomUUID().toString(),
                advertising = selectedAdPlacement.first,
                placementOptions = selectedAdPlacement.second!!,
            )
            showListener.onShowImpression(playerAdItem.sessionId)
            val communication = AdCommunication(
                playerAdItem = playerAdItem,
                showListener = showListener,
                repository = repository,
                appSheetDisplayController = appSheetDisplayController,
                impressionTracker = ImpressionTracker(
                    logger = Logger(ClassNames.nameOf(ImpressionTracker::class.java)),
                    repository = repository,
                    appStore = appStore,
                    trackerFilter = CompositeTrackerFilter(adTrackerFilters),
                    playerAdItem = playerAdItem,
                    coroutineContext = Dispatchers.Main,
                ),
                networkMonitor = networkMonitor,
                configProvider = configProvider,
                rewardsManager = rewardsManager,
                imageLoader = imageLoader,
                id = UUID.randomUUID().toString(),
            )
            // Registration happens before startActivity, so the communication is already in the
            // registry when the intent carrying its id is sent.
            AdCommunications.addCommunication(communication)

            activity.startActivity(
                createIntent<AdActivity>(activity)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .also { it.pApplyOutmostKeyCutoutModeAttributeForActivityStartIntent(activity) }
                    .also { ActivityIntentExtras.putActivityExtras(it, activity) }
                    .putExtra("AD_ACTIVITY_ID_INTENT_KEY", communication.id)
            )
        }
    }

    /**
     * Splits one list of the rewards by the claimed flag, so each reward id lands in exactly one
     * of the two lists. For rewards a (claimed), b (unclaimed) and c (claimed), the result holds
     * [a, c] and [b].
     */
    fun getRewards(): TormeraRewards {
        val rewards = rewardsManager.rewards.toList()
        val claimedRewards = rewards.filter { it.claimed }.map { it.id }
        val materializedRewards = rewards.filterNot { it.claimed }.map { it.id }
        return TormeraRewards(claimedRewards, materializedRewards)
    }
}
