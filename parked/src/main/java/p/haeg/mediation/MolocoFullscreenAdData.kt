/*
 * Pulls the creative id and ad markup out of a Moloco FullscreenAd by locating its stored bid
 * response with GenericFinder and parsing it as OpenRTB-style JSON. loadAdFromView fills the
 * fields, the getters report them, and release clears them so a later load can run again.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.adformat.AdDataType
import com.moloco.sdk.publisher.FullscreenAd
import java.lang.ref.WeakReference
import org.json.JSONObject

class MolocoFullscreenAdData(
    val config: AdNetworkDetails?,
    val dataRefId: AdObjectType,
) : AdBaseHolder<Any>() {
    private var creativeId: String = ""
    private var responseJson: JSONObject? = null
    private var adViewRef: WeakReference<Any>? = null
    override var data: String? = null
    private var dataType: AdDataType = AdDataType.MRAID
    private var renderType: AdRenderType = AdRenderType.HTML

    override fun loadAdFromView(adView: WeakReference<Any>) {
        // A non-blank creativeId marks a finished load; a bid with an empty crid leaves it blank,
        // so the next call searches again.
        if (creativeId.isNotBlank()) return
        if (!ClassUtils.isClassAvailable("com.moloco.sdk.publisher.FullscreenAd")) return
        adViewRef = WeakReference(adView.get() as? FullscreenAd)
        if (adViewRef?.get() == null) return

        config?.dataConfig?.let { details ->
            GenericFinder.find(dataRefId, adViewRef?.get()!!, details.key, details.md)?.let { finderResult ->
                finderResult.`object`?.let { response ->
                    val json = JSONObject(response as String)

                    // Only the first bid of the first seatbid is read.
                    val ad = json
                        .optJSONArray("seatbid")
                        ?.getJSONObject(0)
                        ?.getJSONArray("bid")
                        ?.getJSONObject(0)

                    ad?.let { crid ->
                        creativeId = crid.optString("crid")
                        data = crid.optString("adm")
                    }
                    responseJson = json
                }

            }
        }

        // Markup is kept only when it starts with <VAST or <?xml, ignoring case, and then type
        // becomes VAST and rendering VIDEO. Any other markup, including the empty string optString
        // returns for a missing adm, is dropped, and the MRAID and HTML defaults stay.
        data?.let { data ->
            if (data.startsWith("<VAST", ignoreCase = true) ||
                data.startsWith("<?xml", ignoreCase = true)
            ) {
                dataType = AdDataType.VAST

                renderType = AdRenderType.VIDEO
            } else {
                this.data = null
            }
        }
    }

    override fun getDataType(): AdDataType {
        return dataType
    }

    override fun getRenderType(): AdRenderType {
        return renderType
    }

    override fun getCreativeId(): String {
        return creativeId
    }

    override fun onDisplayed() {
    }

    override fun release() {
        adViewRef?.clear()
        adViewRef = null
        responseJson = null
        creativeId = ""
        data = null
    }

    override fun getNullAdObject() = null

}
