/*
 * A Yandex rewarded-ad adapter. It builds its AdNetworkHandler in the companion, with a
 * YandexPlayerSource that reads JSON audio-track data. The companion also keeps one
 * YandexRewardedCallback shared by every instance. That callback comes from the adapter AdManager
 * has registered for Yandex rewarded, is fetched again after each destroy, and can be replaced
 * through setCallback. Player data is built only when both a view and mediator data arrive.
 * Showing with an activity sends ON_AD_PLAYER_DATA_READY.
 */
package p.haeg.mediation

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class YandexRewardedAdapter(adNetworkParams: AdNetworkParams) : AdNetworkAdapter(adNetworkParams, createAdPlayer(adNetworkParams), false) {

    companion object {
        /**
         * A companion field, so one value is shared across all instances. The as? cast leaves it
         * null when the registered adapter is not a YandexRewardedCallback.
         */
        private var rewardedCallback: YandexRewardedCallback? = null

        // Picks up the registered callback when the class is loaded
        init {
            restoreCallback()
        }

        fun setCallback(callback: YandexRewardedCallback?) {
            rewardedCallback = callback
        }

        fun restoreCallback() {
            setCallback(
                AdManager.getDefaultInstance().getAdapter(AdSdk.YANDEX, AdFormat.REWARDED) as? YandexRewardedCallback
            )
        }

        /**
         * It is in the companion because it is called in the superclass constructor argument,
         * before any instance exists.
         */
        fun createAdPlayer(adNetworkParams: AdNetworkParams) =
            AdNetworkHandler(
                adParams = AdParams(
                    dispatcher = adNetworkParams.eventDispatcher, scope = adNetworkParams.scope, sdk = AdSdk.YANDEX,
                    supportedActivities = listOf("com.yandex.mobile.ads.common.AdActivity"),
                    adFormat = AdFormat.REWARDED, mediation = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                    playerSource = createPlayerBridge(adNetworkParams),
                )
            )

        private fun createPlayerBridge(adNetworkParams: AdNetworkParams) =
            YandexPlayerSource(
                PlayerParams(
                    playerSdk = AdSdk.YANDEX, adFormat = AdFormat.REWARDED,
                    playerDataType = AdDataType.JSON, scope = adNetworkParams.scope,
                    adObjectType = AdObjectType.YANDEX_REWARDED_AUDIO_TRACK,
                    playerDispatcher = Dispatchers.Default, adDispatcherIo = Dispatchers.Main,
                    loggerLoggedName = AdObjectType.YANDEX_REWARDED_AUDIO_TRACK.name,
                    playerConfigOwner = PlayerConfigOwner.AD,
                )
            )
    }

    init {
        initAdNetwork(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after base teardown. Any callback set through setCallback is replaced by a fresh
        // registry lookup.
        restoreCallback()
    }

    override fun onViewAttached(view: Any?) {
        handleAdView(view)
    }

    override fun resolveView(view: Any?): Any? {
        // Always null. mapAdContent below returns the view unchanged.
        return null
    }

    override fun mapAdContent(view: Any?, adContent: String?): Any? = view

    override fun extractJsonData(data: Any): JSONObject? {
        // The data argument is not used. The result is null when there is no player data or
        // extractor, or when the extracted value is not a JSONObject.
        return playerData?.getDataExtractor()?.getData() as? JSONObject
    }

    override fun initAdData(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // A null view or null mediator data leaves playerData as it was.
        if (adView == null) return
        mediatorExtraData ?: return
        playerData = AdPlayerData(
            adView,
            adNetworkHandler?.adParams?.supportedActivities,
            AdFormat.REWARDED,
            mediatorExtraData,
            (adNetworkParams.metaDataExtractor as AdMetaDataExtractor<Any>),
            getEventDispatcher()
        )
    }

    override fun getVerificationStatus(): VerificationStatus {
        // Reports DO_NOT_WAIT without checking anything.
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onShow(activity: Activity?) {
        super.onShow(activity)
        // Base onShow runs even with a null activity, but the player-data-ready event is sent only
        // with a real activity.
        activity ?: return
        getEventDispatcher().dispatch(AdLifecycleEvent.ON_AD_PLAYER_DATA_READY, activity)
    }

}
