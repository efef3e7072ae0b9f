/*
 * Sets up rewarded-ad monitoring for Yandex. The companion builds the AdFeatures handed to the
 * base class, including a player source that treats the rewarded audio track as VAST data on the
 * coroutine scope from the params. Construction loads the Yandex rewarded config from AdManager
 * and initializes ad data, and resetAdapter reloads that config after the base reset. Player data
 * is built in attachAdView, and activity readiness is published to the event bus as
 * ON_AD_PLAYER_DATA_READY.
 */
package p.haeg.mediation

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers

/**
 * Adapter for integrating Yandex Rewarded Ads into the ad monitoring system.
 *
 * Manages lifecycle events, player data extraction, and verification status reporting.
 */
class YandexRewardedAdapter2(adNetworkParams: AdNetworkParams) :
    BaseRewardedAdapter(adNetworkParams, buildMediator(adNetworkParams), false) {

    /**
     * Set by loadYandexConfig; null when AdManager has no YandexConfig registered for Yandex
     * rewarded.
     */
    @JvmField
    var yandexConfig: YandexConfig? = null

    companion object {
        fun buildPlayerSource(adNetworkParams: AdNetworkParams): YandexPlayerSource {
            return YandexPlayerSource(
                playerParams = PlayerParams(
                    sdk = AdSdk.YANDEX,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.VAST,
                    scope = adNetworkParams.coroutineScope,
                    mainDispatcher = Dispatchers.Main,
                    defaultDispatcher = Dispatchers.Default,
                    objectType = AdObjectType.YANDEX_REWARDED_AUDIO_TRACK,
                    private = AdObjectType.YANDEX_REWARDED_AUDIO_TRACK.name,
                    playerConfigOwner = PlayerConfigOwner.AD
                )
            )
        }

        /**
         * Runs inside the superclass constructor call, so it can only use the passed params and
         * not any instance state.
         */
        fun buildMediator(adNetworkParams: AdNetworkParams): AdFeatures {
            return AdFeatures(
                AdParams(
                    lifecycleSource = adNetworkParams.eventBus,
                    scope = adNetworkParams.coroutineScope,
                    sdk = AdSdk.YANDEX,
                    ignoreClasses = listOf<String>("com.yandex.mobile.ads.common.AdActivity"),
                    adFormat = AdFormat.REWARDED,
                    adObject = adNetworkParams.adObject,
                    adOrigin = adNetworkParams.mediatorExtraData.adUnitId,
                    playerSource = buildPlayerSource(adNetworkParams),
                )
            )
        }
    }

    /**
     * The config is loaded before initializeAdData, so yandexConfig is already set during that
     * initialization.
     */
    init {
        loadYandexConfig()
        initializeAdData(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun onActivityReady(activity: Activity?) {
        super.onActivityReady(activity)
        // The event is published only for a non-null activity, after the base class has handled
        // it.
        activity?.let { adEventBus.publish(AdLifecycleEvent.ON_AD_PLAYER_DATA_READY, it) }
    }

    override fun resetAdapter() {
        super.resetAdapter()
        loadYandexConfig()
    }

    override fun attachAdView(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // Returns without touching playerData when the view or extra data is null, or when the
        // holder is not an AdBaseHolder, so any earlier player data stays in place.
        if (adView == null || mediatorExtraData == null) return

        val adObject = adData.adHolder as? AdBaseHolder ?: return

        playerData = AdPlayerData(
            adView,
            adFeatures?.adParams?.ignoreClasses,
            AdFormat.REWARDED,
            mediatorExtraData,
            adObject,
            adEventBus
        )
    }

    fun loadYandexConfig() {
        yandexConfig = AdManager.getDefaultInstance()
            .getAdapter(AdSdk.YANDEX, AdFormat.REWARDED) as? YandexConfig
    }

    /**
     * Always DO_NOT_WAIT, which toAnalysisResult maps to ANALYZE_WILL_PERFORM_ON_DISPLAY, so
     * callers don't hold the ad back for diagnosis.
     */
    override fun getVerificationStatus(): VerificationStatus = VerificationStatus.DO_NOT_WAIT

    override fun attachView(view: Any?) {
        registerView(view)
    }

}
