/*
 * Holds the ad data for a Prebid in-app bidding ad. Metadata such as the key, payload, creative id
 * and render type comes from PrebidMetaDataExtractor. Unit details come from MediatorExtraData,
 * with fallbacks when it is null. Each load creates a bidding ad, which destroy releases together
 * with the mediator data.
 */
package p.haeg.mediation

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding
import java.lang.ref.WeakReference

class PrebidAdData(
    private val inAppBidding: InAppBidding,
    classNameList: List<String>?,
    private val dataExtractor: PrebidMetaDataExtractor,
    private val mediatorExtraData: MediatorExtraData?,
    private val nativeFormatClass: AdFormatConfig?,
    eventBus: AdEventDispatcher?
) : AdDataBase(classNameList, eventBus), AdWrapper{

    /**
     * The only strong reference to the current bidding ad. The extractor sees it through a
     * WeakReference.
     */
    private var biddingAd: Any? = null

    override fun getNoFormat(): Nothing? = null

    override fun getNoValue(): Nothing? = null

    /**
     * The argument is ignored. The key always comes from the extractor.
     */
    override fun getDataKey(objectToSearch: Any?): String = dataExtractor.getDataKey()

    override fun getSdk(): AdSdk = AdSdk.PREBID

    override fun getMetaData(): AdRenderType = dataExtractor.getRenderType()

    /**
     * Null when there is no extra data or the container is not a ViewGroup.
     */
    override fun getContainerView(): ViewGroup? = mediatorExtraData?.containerView as? ViewGroup

    override fun getAdUnitId() = mediatorExtraData?.adUnitId ?: ""

    override fun getPayload() = dataExtractor.getPayload()

    override fun getNativeFormatClass(): AdFormatConfig? = nativeFormatClass

    override fun getCreativeId() = dataExtractor.getCreativeId()

    override fun onAdLoaded(data: Any?) {
        // Every load wraps a newly created bidding ad in a WeakReference, so the extractor does
        // not keep it alive; this object holds it until destroy.
        val ad = BiddingAdFactory.create(inAppBidding, mediatorExtraData)
        biddingAd = ad
        dataExtractor.setView(WeakReference(ad))
    }

    override fun onReady() {
    }

    override fun getDataExtractor(): PrebidMetaDataExtractor = dataExtractor

    override fun getAdUnitName(): String? = mediatorExtraData?.adUnitName

    /**
     * Falls back to a banner-sized AdSize when there is no extra data or it returns none.
     */
    override fun getAdFormatConfig(): AdSize = mediatorExtraData?.getAdSize(AdFormat.BANNER) ?: AdSize(
        AdFormat.BANNER)

    override fun getMediatorSdk(): AdSdk {
        return mediatorExtraData?.mediatorSdk ?: AdSdk.NONE
    }

    /**
     * The hierarchy listener is detached only when inAppBidding is itself a ViewGroup. The ad
     * reference is dropped last, so the extractor's weak reference can then be cleared.
     */
    override fun destroy() {
        (inAppBidding as? ViewGroup)?.setOnHierarchyChangeListener(null)
        super.destroy()
        mediatorExtraData?.release()
        biddingAd = null
    }
}
