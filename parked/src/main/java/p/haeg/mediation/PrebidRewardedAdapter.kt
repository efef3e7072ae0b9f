/*
 * Bridges a Prebid rewarded ad unit to the analysis pipeline and to the publisher's own listener.
 * Construction looks up the Prebid mediator handler, captures the publisher listener and installs
 * an internal listener that updates adapter state before it forwards each event. A loaded unit
 * that passes CreativeUtils.isValidAd is analyzed directly. Otherwise the embedded GAM RewardedAd
 * is located and loaded through a GamRewardedAdapter, whose callbacks report to the publisher
 * under the Prebid unit. The mediator handler supplies the lookup data for both object searches.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.RewardedAdUnit
import org.prebid.mobile.api.rendering.listeners.RewardedAdUnitListener
import org.prebid.mobile.rendering.bidding.interfaces.RewardedEventHandler
import org.prebid.mobile.rendering.interstitial.rewarded.Reward

internal class PrebidRewardedAdapter(private val mediationParams: MediationParams) :
    BaseMediationAdapter<RewardedAdUnit>(mediationParams) {

    /**
     * Set by initListener during init and returned by getAdListener; reading it before
     * initListener runs throws UninitializedPropertyAccessException.
     */
    private lateinit var internalAdListener: RewardedAdUnitListener
    private var mediatorHandler: PrebidMediatorHandler? = null
    private var publisherListener: RewardedAdUnitListener? = null

    /**
     * Order matters: the mediator handler is resolved before any lookup uses its config, and
     * initListener precedes registerListener so the lateinit listener is set before registration.
     * An adListener of another type leaves publisherListener null.
     */
    init {
        loadPrebidMediator()
        publisherListener = mediationParams.adListener as? RewardedAdUnitListener
        initListener()
        registerListener()
    }

    fun initListener() {
        internalAdListener = object : RewardedAdUnitListener {
            // Used only on the fallback path. It routes the GAM ad's full-screen events and load
            // result to the publisher as events of the Prebid unit, wrapping GAM errors in
            // AdException. With a null gamAd no full-screen callback is set, but the load callback
            // is still returned.
            private fun createGamCallback(prebidAd: RewardedAdUnit?, gamAd: RewardedAd?) : RewardedAdLoadCallback {
                gamAd?.fullScreenContentCallback =object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        publisherListener?.onAdClicked(prebidAd)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        publisherListener?.onAdClosed(prebidAd)
                    }

                    override fun onAdFailedToShowFullScreenContent(gamError: AdError) {
                        publisherListener?.onAdFailed(prebidAd, AdException("SDK internal error", gamError.message))
                    }

                    override fun onAdImpression() {
                    }

                    override fun onAdShowedFullScreenContent() {
                        publisherListener?.onAdDisplayed(prebidAd)
                    }
                }
                return object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(gamAd: RewardedAd) {
                        publisherListener?.onAdLoaded(prebidAd)
                    }

                    override fun onAdFailedToLoad(gamError: LoadAdError) {
                        publisherListener?.onAdFailed(prebidAd, AdException("SDK internal error", gamError.message))
                    }
                }
            }

            // For clicks, closes and displays, the internal adapter callback is notified before
            // the publisher.
            override fun onAdClicked(ad: RewardedAdUnit?) {
                adapterCallback?.onAdClicked()
                publisherListener?.onAdClicked(ad)
            }

            // Closing also signals onStop to the adapter callback when one exists.
            override fun onAdClosed(ad: RewardedAdUnit?) {
                adapterCallback?.let {
                    it.onAdClosed()
                    it.onStop()
                }
                publisherListener?.onAdClosed(ad)
            }

            // Failures skip adapterCallback and reach only the publisher.
            override fun onAdFailed(ad: RewardedAdUnit?, exception: AdException?) {
                publisherListener?.onAdFailed(ad, exception)
            }

            // onLoadSuccess runs before the null check, so it fires even for a null unit. Only the
            // valid-ad branch notifies the publisher here. For an invalid unit the publisher's
            // onAdLoaded comes later from the GAM load callback, or onAdFailed if that load fails.
            override fun onAdLoaded(ad: RewardedAdUnit?) {
                onLoadSuccess()
                if (ad == null) return

                if (CreativeUtils.isValidAd(ad)) {
                    handleAdLoaded(ad)
                    publisherListener?.onAdLoaded(ad)
                } else {
                    val gamAd = ObjectFinder.findByType(RewardedAd::class.java, ad, mediatorHandler?.gamAdConfig?.md)
                    GamRewardedAdapter(
                        mediationParams.copy(
                            wrapper =  AHGamRewardedAd(),
                            adListener = createGamCallback(ad, gamAd)
                        )
                    ).load(gamAd)
                }
            }

            // The event tracker records the display before any listener is told.
            override fun onAdDisplayed(ad: RewardedAdUnit?) {
                eventTracker.track()
                adapterCallback?.onAdShown(ad)
                publisherListener?.onAdDisplayed(ad)
            }

            override fun onUserEarnedReward(rewardedAdUnit: RewardedAdUnit?, reward: Reward?) {
                publisherListener?.onUserEarnedReward(rewardedAdUnit, reward)
            }

            // Registers the loaded unit for analysis. Unless shouldSkipLoad returns true, it then
            // creates a fresh adapterCallback and reports the ad data; on a skip the previous
            // adapterCallback stays. Exceptions go to ExceptionHandler, so the caller still
            // notifies the publisher.
            private fun handleAdLoaded(ad: RewardedAdUnit) {
                try {
                    val extra = createMediatorExtraData(ad, null, null).apply { sdk = AdSdk.PREBID }
                    notifyAdEvent(ad, extra, "PrebidRewardedAdapter")
                    if (shouldSkipLoad(providerAdapter, AdFormat.REWARDED)) {
                        return
                    }
                    providerAdapter?.let { adapter ->
                        adapterCallback = adapter.createAdapterCallback()
                        adapterCallback?.onAdLoaded(adapter.adData)
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handle(e)
                }
            }
        }
    }

    /**
     * The Prebid side receives the internal listener, never the publisher's directly.
     */
    override fun getAdListener(): RewardedAdUnitListener = internalAdListener

    /**
     * Null when the registered adapter is not a PrebidMediatorHandler; object searches then
     * receive null lookup data.
     */
    fun loadPrebidMediator() {
        mediatorHandler = AdManager.getDefaultInstance().getAdapter(AdSdk.PREBID, AdFormat.REWARDED) as? PrebidMediatorHandler
    }

    override fun onInitialize() {}

    /**
     * Re-resolves the handler so that a refresh uses the current registration.
     */
    override fun onRefresh() {
        super.onRefresh()
        loadPrebidMediator()
    }

    override fun onLoadStart() {}

    override fun onLoadStop() {}

    /**
     * Finds the RewardedEventHandler inside the unit to read a creative id and stores that id in
     * mediatorCreativeId as a side effect. It returns extra data tagged PREBID and REWARDED, with
     * a null id when no handler is found.
     */
    fun createMediatorExtraData(
        view: RewardedAdUnit,
        creativeId: String?,
        excludedData: Any?
    ): MediatorExtraData {
        val prebidEventHandler =
            ObjectFinder.findByType(RewardedEventHandler::class.java, view, mediatorHandler?.eventHandlerConfig?.md)
        val prebidCreativeId =
            prebidEventHandler?.let { handler -> CreativeUtils.getCreativeId(handler) }
        mediatorCreativeId = prebidCreativeId
        return MediatorExtraData(
            AdSdk.PREBID,
            view,
            AdFormat.REWARDED,
            prebidCreativeId
        )
    }
}
