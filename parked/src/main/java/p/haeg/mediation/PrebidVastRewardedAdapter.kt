/*
 * Rewarded adapter for Prebid VAST ads shown through the GMS AdActivity. Its superclass arguments
 * come from a companion builder, because they are computed before the instance exists. When an
 * activity attaches, a dynamic poller runs player setup and dispatches any result as player data.
 * On load, the ad is wrapped and any WebView inside the original object is reported. Player and
 * network configs come from one AdConfigHolder, which is refreshed whenever an ad is released.
 */
package p.haeg.mediation

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers

class PrebidVastRewardedAdapter(
    adNetworkParams: AdNetworkParams
) : BaseRewardedAdapter(adNetworkParams, AdFeatures(createAdParams(adNetworkParams)), false), AdPlayerCallbacks {

    /**
     * Single source for player and network config; refreshConfig reloads it after each ad release.
     */
    private val configHolder = AdConfigHolder(adNetworkParams)

    /**
     * Analysis starts at construction with the params' view and extra data. The view controller
     * gets the extractor's view info, or null when there is no extractor.
     */
    init {
        initAnalysis(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null)
        adViewController.setAdView(adNetworkParams.dataExtractor?.adViewInfo)
    }

    companion object {
        /**
         * Must live in the companion, because it runs while the superclass constructor arguments
         * are built. The player params pass both dispatchers and mark the player as PREBID-owned
         * VAST.
         */
        private fun createAdParams(adNetworkParams: AdNetworkParams): AdParams {
            val playerParams = PlayerParams(
                AdSdk.GAM,
                AdFormat.REWARDED,
                AdDataType.VAST,
                adNetworkParams.scope,
                AdInfoType.GAM_PREBID_REWARDED_VAST_AUDIO_TRACK,
                Dispatchers.Default,
                Dispatchers.Main,
                AdInfoType.GAM_PREBID_REWARDED_VAST_AUDIO_TRACK.toString(),
                PlayerConfigOwner.PREBID
            )

            return AdParams(
                adNetworkParams.eventDispatcher,
                adNetworkParams.scope,
                AdSdk.PREBID,
                listOf("com.google.android.gms.ads.AdActivity"),
                AdFormat.REWARDED,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.adUnitId,
                playerParams = PlayerParamsWrapper(playerParams)
            )
        }
    }

    override fun getPlayerConfig(adDataType: AdDataType, playerConfigOwner: PlayerConfigOwner): RefPlayerConfigBase? {
        return configHolder.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun onAttachActivity(activity: Activity?) {
        super.onAttachActivity(activity)
        startDynamicPoller(activity)
    }

    /**
     * Returns without polling when the activity is null or no poller details are configured. The
     * poll task runs PlayerSetup.setup with the VAST player's package keys, which are null without
     * a player config; an exception is handled and yields Unit. A null result dispatches nothing,
     * and any other result is sent as ON_AD_PLAYER_DATA_READY.
     */
    fun startDynamicPoller(activity: Activity?) {
        activity ?: return
        val playerConfig = getPlayerConfig(AdDataType.VAST, PlayerConfigOwner.PREBID)
        val vastPlayer: Array<String>? = playerConfig?.playerViewPackageKeys?.toTypedArray()
        val dynamicPoller = getAdNetworkConfig().dynamicPollerDetails
        dynamicPoller ?: return
        DynamicPoller
            .start(
                DynamicPollerParams(
                    dynamicPoller.initialDelayMS,
                    dynamicPoller.timeoutMS,
                    dynamicPoller.delayMultiplier,
                    adNetworkParams.scope,
                    PrebidVastRewardedAdapter::class.java.name,
                    "Google Prebid Exoplayer DynamicPoller"
                ),
                {
                    try {
                        PlayerSetup.setup(activity, vastPlayer)
                    } catch (e: Exception) {
                        ExceptionHandler.handle(e)
                        Unit
                    }
                },
                {
                    it ?: return@start
                    eventDispatcher.dispatchEvent(AdLifecycleEvent.ON_AD_PLAYER_DATA_READY, it)
                }
            )
    }

    /**
     * Releasing an ad reloads config so the next ad reads fresh settings.
     */
    override fun onAdReleased() {
        super.onAdReleased()
        refreshConfig()
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    /**
     * The superclass gets a wrapper built from the params, not the incoming object. Only when
     * genericConfig exists is that original object searched for a WebView, using vastMD.
     */
    override fun onAdLoaded(adNetworkView: Any?) {
        val rewardedAdUnit = ViewUtils.wrap(adNetworkParams)
        super.onAdLoaded(rewardedAdUnit)
        getAdNetworkConfig().genericConfig?.let {
            val listener = webViewListener
            ObjectFinder.findAndCallback(
                AdInfoType.PREBID_GAM_REWARDED_VAST_WEBVIEW,
                WebView::class.java,
                adNetworkView,
                it.vastMD)
            { v -> listener.onWebViewReady(v as WebView) }
        }
    }

    /**
     * adData becomes null without bidding info. With bidding info, the data extractor must be a
     * PrebidMetaDataExtractor, since the unchecked cast throws otherwise.
     */
    override fun updateAnalysis(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        adData = adNetworkParams.bidding?.let {
            PrebidAdData(it, adFeatures?.adParams?.getNetworkIds(),
                adNetworkParams.dataExtractor as PrebidMetaDataExtractor,
                mediatorExtraData, AdFormatConfig2.REWARDED_AD_VAST, eventDispatcher)
        }
    }

    override fun onAdViewReady(adView: Any?) {
        onAdViewAttached(adView)
    }

    fun refreshConfig() {
        configHolder.refresh()
    }

    /**
     * Read from the holder on each call, so it reflects the latest refresh.
     */
    override fun getAdNetworkConfig(): AdConfigProvider {
        return configHolder.adNetworkConfig
    }
}
