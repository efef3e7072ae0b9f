/*
 * Wraps a Facebook banner ad so the mediation layer can query it. The MediatorExtraData passed in
 * supplies the ad unit id, placement, size, container and creative id, while an optional extractor
 * supplies ad info, metadata, URL, version and the fallback creative id. Lifecycle callbacks do
 * nothing here. After destroy() the extractor is null, so getAdMetadata and getAdUrl return null
 * and getAdInfo falls back to the base class.
 */
package p.haeg.mediation

import android.app.Activity
import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class FacebookBannerWrapper(
    adView: Any,
    private val mediatorExtraData: MediatorExtraData,
    private var extractor: BaseExtractor<*>?
) : BaseAdWrapper(), AdWrapper {

    /**
     * Held weakly so this wrapper does not keep the ad view alive; it is only ever cleared, in
     * destroy().
     */
    private val adViewRef = WeakReference(adView)

    override fun getAdSdk(): AdSdk? {
        return AdSdk.FACEBOOK
    }

    override fun getMediatorSdk(): AdSdk {
        return mediatorExtraData.getMediatorSdk()
    }

    override fun getExtractor(): BaseExtractor<*>? {
        return extractor
    }

    override fun releaseExtractor() {
        extractor?.release()
    }

    override fun getAdContainer(): ViewGroup? {
        return mediatorExtraData.getView() as? ViewGroup
    }

    override fun getAdInfo(): AdInfo? {
        // Uses the base class value when there is no extractor or the extractor yields null.
        return extractor?.getAdInfo() ?: super.getAdInfo()
    }

    override fun getAdUnitId(): String {
        return mediatorExtraData.getAdUnitId()
    }

    override fun getAdMetadata(): AdMetadata? {
        return extractor?.getAdMetadata()
    }

    override fun getAdUrl(): String? {
        return extractor?.getAdUrl()
    }

    override fun getCreativeId2(objectToSearch: Any?): String {
        // The mediator's creative id wins unless it is missing or blank
        val creativeId = mediatorExtraData.getCreativeId(getMediatorSdk(), getAdSdk())
        // Example: a mediator id of "  " counts as blank, so the extractor's id is used; if that
        // is also null, or the extractor was dropped by destroy(), the result is "".
        return if (creativeId.isNullOrBlank()) {
            extractor?.getCreativeId()
        } else {
            creativeId
        } ?: ""
    }

    override fun getCreativeVersion(): String? {
        // Only a BannerExtractor reports a version; any other extractor type, or none, gives null.
        return (extractor as? BannerExtractor)?.getVersion()
    }


    override fun getPlacement(): String? {
        return mediatorExtraData.getPlacement()
    }

    override fun getAdSize(): AdSize2 {
        return mediatorExtraData.getAdSize(AdFormat.BANNER)
    }

    override fun onAdLoaded(data: Any?) {
    }

    override fun onActivityAttached(activity: Activity) {
    }

    override fun onAdClosed() {
    }

    /**
     * This wrapper exposes neither a raw ad object nor an ad response.
     */
    override fun getRawAdObject(): Void? = null

    override fun getAdResponse(): Void? = null

    override fun destroy() {
        // destroy() does not call releaseExtractor(); afterwards extractor is null and
        // releaseExtractor() does nothing, so a caller that needs the extractor released must call
        // it first.
        adViewRef.clear()
        mediatorExtraData.clear()
        extractor = null
    }

}
