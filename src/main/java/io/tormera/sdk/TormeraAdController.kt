/*
 * Shows fullscreen ads, hands out banner views and reports rewards, using collaborators passed in
 * through the constructor. showFullscreenAd asks the cached-ad picker for an ad and wraps it in a
 * PlayerAdItem and an AdCommunication with its own ImpressionTracker. It registers the
 * communication in the shared AdCommunications registry and only then starts AdActivity with the
 * communication id in the intent. getRewards splits the rewards manager's rewards into claimed and
 * unclaimed ids.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import io.tormera.sdk.open.ads.AdActivity
import java.util.UUID
import kotlinx.coroutines.Dispatchers

/**
 * The show path: an ad picked from the stored manifest, then AdActivity; the banners (BannerAdController) and the
 * stored rewards.
 */
internal class TormeraAdController(
    private val networkMonitor: NetworkMonitor,
    private val repository: AdRepository,
    private val logger: Logger2,
    private val configProvider: ConfigProvider,
    private val adTrackerFilters: List<TrackerFilter>,
    private val appSheetDisplayController: AppSheetDisplayController,
    private val rewardsManager: RewardsManager,
    private val imageLoader: ImageLoader,
    private val fullscreenVideoAdPicker: CachedAd,
    private val bannerAdRoller: BannerAdController,
) {

    fun createAdView(activity: Activity, listener: AdViewListener): TormeraAdView =
        bannerAdRoller.createAdView(activity, listener)

    /**
     * Throws ShowError NO_AD_AVAILABLE when pickAd returns null. A non-null pick must carry
     * options, since the !! on options throws otherwise.
     */
    suspend fun showFullscreenAd(activity: Activity, adType: AdType, showListener: ShowListener) {
        val selectedAdPlacement = fullscreenVideoAdPicker.pickAd()
        if (selectedAdPlacement == null) {
            throw ShowError(ShowError.Type.NO_AD_AVAILABLE)
        } else {
            val playerAdItem = PlayerAdItem(
                adType = adType,
                id = UUID.randomUUID().toString(),
                advertising = selectedAdPlacement.ad,
                player = selectedAdPlacement.options!!,
            )
            // The listener hears the impression id before startActivity is called, so it has
            // already fired even if the launch itself then fails.
            showListener.onShowImpression(playerAdItem.id)
            // Each show builds a fresh ImpressionTracker bound to this PlayerAdItem. All tracker
            // filters are combined into one composite filter, and the tracker is given the main
            // dispatcher.
            val communication = AdCommunication(
                playerAdItem = playerAdItem,
                showListener = showListener,
                repository = repository,
                appSheetDisplayController = appSheetDisplayController,
                impressionTracker = ImpressionTracker(
                    logger = TagLogger(ImpressionTracker::class.java.simpleName),
                    repository = repository,
                    adTrackerFilter = CompositeTrackerFilter(adTrackerFilters),
                    ad = playerAdItem,
                    mainDispatcher = Dispatchers.Main,
                ),
                networkMonitor = networkMonitor,
                configProvider = configProvider,
                rewardsManager = rewardsManager,
                imageLoader = imageLoader,
                id = UUID.randomUUID().toString(),
            )
            // Registering first means the communication is already in the registry before the
            // intent that names its id is sent.
            AdCommunications.addCommunication(communication)

            // The extra key must match the one AdActivity reads; communication.id is a separate
            // UUID from the impression id.
            activity.startActivity(
                createIntent<AdActivity>(activity)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .also { it.pApplyOutmostKeyCutoutModeAttributeForActivityStartIntent(activity) }
                    .also { ActivityIntentHelper.prepare(it, activity) }
                    .putExtra("AD_ACTIVITY_ID_INTENT_KEY", communication.id)
            )
        }
    }

    /**
     * Each reward id goes to exactly one list according to its claimed flag: claimed ids first,
     * unclaimed ids second. For example, a (claimed) and b (unclaimed) give [a] and [b].
     */
    fun getRewards(): TormeraRewards {
        val rewards = rewardsManager.rewards.toList()
        val claimedRewards = rewards.filter { it.claimed }.map { it.id }
        val materializedRewards = rewards.filterNot { it.claimed }.map { it.id }
        return TormeraRewards(claimedRewards, materializedRewards)
    }
}
