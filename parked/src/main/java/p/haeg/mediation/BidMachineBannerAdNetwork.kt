/*
 * Connects a BidMachine banner to the shared banner base. The companion builds the AdFeatures
 * handed to the superclass. The constructor then fetches the BidMachine banner config and sets up
 * the banner from the params. The cached config supplies both the view callback for new banner
 * records and the lookup value sent with the load event.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

/**
 * BidMachine banner ad network.
 */
class BidMachineBannerAdNetwork(
    adNetworkParams: AdNetworkParams,
) : BannerAdNetworkBase(
    adNetworkParams,
    createBidMachineHandler(adNetworkParams),
    false
) {

    private var bidMachineBanner: BannerAdapter? = null

    init {
        // Loaded before setupBanner. While bidMachineBanner is null, createBannerView sets
        // bannerRecord to null.
        loadBidMachineBanner()
        setupBanner(adNetworkParams.adObject(), adNetworkParams.mediatorExtraData(), null, null)
    }

    /**
     * A null view or null extras leaves bannerRecord unchanged. A missing BidMachine config sets
     * it to null.
     */
    override fun createBannerView(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        adView ?: return
        mediatorExtraData ?: return
        bannerRecord = bidMachineBanner?.let {
            BannerAdRecord(
                adObject = adView,
                condition = null,
                adFormat = AdFormat.BANNER,
                mediatorExtraData = mediatorExtraData,
                adNetworkBannerViewCallback = BidMachineBannerViewCallback(AdFormat.BANNER, it),
                loadCallback = loadListener
            )
        }
    }

    /**
     * Runs the base refresh first, then re-reads the config so later records and events use the
     * current one.
     */
    override fun refreshAdNetwork() {
        super.refreshAdNetwork()
        loadBidMachineBanner()
    }

    /**
     * After the base handling, dispatches an event tagged as a BidMachine banner WebView for each
     * non-null view. The lookup value falls back to 9 when there is no config.
     */
    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        adNetworkView ?: return
        eventDispatcher.dispatch(
            AdEvent(
                adNetworkParams.scope(), AdObjectType.BID_MACHINE_BANNER_WV,
                adNetworkView, bidMachineBanner?.bannerDetails()?.getMd() ?: 9,
                listenerRef,
                BidMachineBannerAdNetwork::class.java,
                "onAdLoaded"
            )
        )
    }

    fun loadBidMachineBanner() {
        bidMachineBanner =
            AdManager.getDefaultInstance().getAdapter(
                AdSdk.BID_MACHINE, AdFormat.BANNER
            ) as? BannerAdapter
    }

    companion object {
        /**
         * BidMachine banner parameters with no ad blocks, a new EventTracker, and scope,
         * dispatcher and mediator identity taken from the params.
         */
        fun createBidMachineHandler(adNetworkParams: AdNetworkParams) = AdFeatures(
            AdParams(
                eventDispatcher = adNetworkParams.eventDispatcher(),
                scope = adNetworkParams.scope(),
                adSdk = AdSdk.BID_MACHINE,
                adBlocks = emptyList(),
                adFormat = AdFormat.BANNER,
                mediatorSdk = adNetworkParams.mediatorExtraData().mediatorSdk(),
                mediatorSdkAdUnitId = adNetworkParams.mediatorExtraData().mediatorUnitId(),
                eventTracker = EventTracker(),
            )
        )
    }
}
