/*
 * Tracks a Moloco rewarded ad. The companion builds the features, meaning the Moloco renderer
 * activity names and a rewards manager for an MRAID player. Construction loads the Moloco rewarded
 * config and sets up an MRAID view holder. After load, an event extraction looks for the MRAID
 * WebView, and if none is found the adapter waits and reports the ad as not verified until
 * display. When an activity attaches while waiting, the extraction is retried on that activity,
 * and the player-data-ready event is dispatched for every non-null activity.
 */
package p.haeg.mediation

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers

class MolocoRewardedAdapter(adNetworkParams: AdNetworkParams) : BannerAdNetworkBase(adNetworkParams,
    createFeatures(adNetworkParams), false)
{
    companion object {
        /**
         * Lives in the companion because its result is passed to the base constructor before this
         * instance exists. The activity names reach MraidViewHolder through adParams.
         */
        fun createFeatures(adNetworkParams: AdNetworkParams): AdFeatures = AdFeatures(
            AdParams(
                adNetworkParams.lifecycleEventDispatcher,
                adNetworkParams.coroutineScope,
                AdSdk.MOLOCO,
                listOf(
                    "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastActivity",
                    "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity",
                    "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.StaticAdActivity",
                ),
                AdFormat.REWARDED,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.adUnitId,
                createRewardsManager(adNetworkParams),
            )
        )

        fun createRewardsManager(adNetworkParams: AdNetworkParams): RewardsManager {
            return RewardsManager(
                PlayerParams(
                    AdSdk.MOLOCO,
                    AdFormat.REWARDED,
                    AdDataType.MRAID,
                    adNetworkParams.coroutineScope,
                    AdObjectType.MOLOCO_REWARDED_EXOPLAYER,
                    Dispatchers.Default,
                    Dispatchers.Main,
                    AdObjectType.MOLOCO_REWARDED_EXOPLAYER.name + "Mraid_Pref_Key",
                    PlayerConfigOwner.AD
                )
            )
        }
    }

    /**
     * Within this class only waitForDiagnosing moves it to WAIT_FOR_DIAGNOSING, which
     * onActivityAttached checks.
     */
    override var verificationStatus: VerificationStatus = VerificationStatus.DO_NOT_WAIT
    /**
     * Assigned at the start of init. The cast throws if the registered adapter config has another
     * type.
     */
    lateinit var config: MolocoRewardedConfig

    init {
        // The config is loaded before setupAdView so that later extractions can read the WebView
        // config.
        loadConfig()
        setupAdView(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        if (adNetworkView != null) {
            // The callback gets the found WebView or null, and null defers verification to
            // display.
            sendEvent(adNetworkView, "onAdLoaded") {
                if (it == null) {
                    waitForDiagnosing()
                }
            }
        } else {
            // A null view also defers verification, because there is nothing to extract from.
            waitForDiagnosing()
        }
    }

    // Defers verification to the display of the ad and reports the ad as not verified yet.
    fun waitForDiagnosing() {
        verificationStatus = VerificationStatus.WAIT_FOR_DIAGNOSING
        adNetworkParams.adVerificationListener?.onAdNotVerified(
            adNetworkParams.mediatorExtraData.placementName, AdFormat.REWARDED,
            AdSdk.MOLOCO, adNetworkParams.mediatorExtraData.adUnitId,
            DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
            adNetworkParams.adMetadata
        )
    }

    override fun onActivityAttached(activity: Activity?) {
        super.onActivityAttached(activity)
        activity?.let {
            if (verificationStatus == VerificationStatus.WAIT_FOR_DIAGNOSING) {
                // Retries the extraction using the activity as the source and the default event
                // name onAdDisplayed.
                sendEvent(activity)
            }
            lifecycleEventDispatcher.dispatchEvent(AdLifecycleEvent.ON_AD_PLAYER_DATA_READY, activity)
        }
    }

    override fun destroy() {
        adViewHolder.onDestroy()
    }

    fun loadConfig() {
        config =
            AdManager.getDefaultInstance().getAdapter(AdSdk.MOLOCO, AdFormat.REWARDED) as MolocoRewardedConfig
    }

    override fun attachMediatorData(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // A missing view or extra data, or a data holder that is not an AdBaseHolder, leaves the
        // current view holder unchanged.
        adView ?: return
        mediatorExtraData ?: return
        val adHolder = adNetworkParams.adDataHolder as? AdBaseHolder ?: return
        adViewHolder = MraidViewHolder(
            adView,
            adFeatures?.adParams?.activityNames,
            AdFormat.REWARDED,
            mediatorExtraData,
            adHolder,
            lifecycleEventDispatcher,
        )
    }

    fun sendEvent(
        extractFrom: Any?,
        eventFunctionName: String = "onAdDisplayed",
        resultCallback: ((WebView?) -> Unit)? = null
    ) {
        // The search value comes from the WebView config, or 6 when the config gives none.
        eventExtractor.extract(
            AdEvent(
                adNetworkParams.coroutineScope,
                AdObjectType.MOLOCO_REWARDED_MRAID_WEBVIEW,
                extractFrom,
                config.getWebViewConfig().getMd() ?: 6,
                adEventListener,
                MolocoRewardedAdapter::class.java,
                eventFunctionName,
                resultCallback
            )
        )
    }

}
