/*
 * Takes a bid response passed as a Base64 string in a weak reference and decodes it to JSON. It
 * extracts the ad markup, creative id and auction id, and classifies the markup as VAST video or
 * MRAID HTML. Two layouts are handled: a "seatbid" array with bids, or a "renderables" array whose
 * ids sit in tracker bodies under "config". The getters expose the parsed values afterwards. clear
 * drops the raw data and the markup, so the next decodeBiddingData call parses again.
 */
package p.haeg.mediation

import android.util.Base64
import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class BigoBidResponse : AdBaseHolder<Any>() {

    private var rawBiddingData: String? = null
    private var adMarkup: String? = null
    private var htmlMarkup: String? = null
    private var vastXml: String? = null
    /**
     * Starts empty so that the tracker loop's blank check keeps searching until an id is found.
     */
    private var creativeId: String = ""
    var auctionId: String? = null
        private set
    override var adDataType: AdDataType = AdDataType.UNKNOWN
        private set
    override var renderType: AdRenderType = AdRenderType.UNKNOWN
        private set

    override fun getData(): String? = adMarkup

    override fun getHtml(): String? = htmlMarkup

    override fun getVastXml(): String? = vastXml

    override fun getCreativeId(): String = creativeId

    /**
     * Only the raw data and adMarkup are reset. The html, VAST, id and type fields keep their last
     * values.
     */
    override fun clear() {
        rawBiddingData = null
        adMarkup = null
    }

    override fun getHolder(): Nothing? = null

    override fun reset() {}

    override fun decodeBiddingData(adView: WeakReference<Any>) {
        // Makes repeated calls a no-op once non-blank markup has been parsed.
        if (adMarkup?.isNotBlank() == true) return
        // Returns when the referent was collected or is not a String.
        rawBiddingData = adView.get() as? String
        if (rawBiddingData == null) return

        runCatchingOrNull {
            val decodedJSON = JSONObject(
                String(
                    Base64.decode(rawBiddingData, Base64.DEFAULT),
                    StandardCharsets.UTF_8
                )
            )

            val seatBidArray = decodedJSON.findValueByKey<JSONArray>("seatbid")

            when {
                // A seatbid array takes the bid-based path; otherwise the renderables layout is
                // read from the same JSON.
                seatBidArray != null -> parseSeatBidArray(seatBidArray)
                else -> parseRenderables(decodedJSON)
            }
        }
    }

    private fun parseRenderables(decodedJSON: JSONObject) {
        // Only the first renderable is used. With no array, adMarkup becomes null; with a
        // renderable lacking "adm", optString yields "".
        val firstRenderable = decodedJSON.optJSONArray("renderables")
            ?.optJSONObject(0)

        adMarkup = firstRenderable?.optString("adm")

        val markupType = firstRenderable?.optString("markup_type").orEmpty()

        // For example, markup_type "VAST" or markup starting with "<vast" both count as VAST.
        val isVast = markupType.lowercase(Locale.ROOT) == "vast"
                || adMarkup?.startsWith("<VAST", ignoreCase = true) == true

        // An XML prolog alone is also treated as VAST and takes the same settings as the VAST
        // branch.
        val isXml = adMarkup?.startsWith("<?xml", ignoreCase = true) == true

        when {
            isVast -> {
                adDataType = AdDataType.VAST
                renderType = AdRenderType.VIDEO
                vastXml = adMarkup
            }

            isXml -> {
                adDataType = AdDataType.VAST
                renderType = AdRenderType.VIDEO
                vastXml = adMarkup
            }

            else -> {
                // Reached as well when adMarkup is null or empty, so htmlMarkup then holds that
                // value.
                adDataType = AdDataType.MRAID
                renderType = AdRenderType.HTML
                htmlMarkup = adMarkup
            }
        }

        val eventTrackers = decodedJSON.optJSONObject("config")
            ?.optJSONArray("event_trackers")

        // Missing config or trackers give a count of 0, so the loop is skipped.
        val trackerCount = eventTrackers?.length() ?: 0
        var currentIndex = 0

        // Stops once both the creative id and the auction id are known
        while (currentIndex < trackerCount
            && (creativeId.isBlank() || auctionId.isNullOrBlank())) {

            val body = eventTrackers?.optJSONObject(currentIndex)
                ?.optString("body")

            // Only bodies that look like JSON objects are parsed. A malformed one throws out of
            // this method, keeping the ids found so far.
            if (!body.isNullOrBlank() && body.startsWith("{")) {
                val trackerJSON = JSONObject(body)
                // Each id comes from the first tracker that supplies it. For example, if tracker 0
                // has only creative_id "c1" and tracker 1 has both ids, the result is creativeId
                // "c1" and the auction id from tracker 1.
                if (creativeId.isBlank())
                    creativeId = trackerJSON.optString("creative_id")
                if (auctionId.isNullOrBlank())
                    auctionId = trackerJSON.optString("auction_id")
            }

            currentIndex++
        }
    }

    private fun parseSeatBidArray(seatBidArray: JSONArray) {
        // Only the first bid of the first seat is read. If either is missing, nothing is set.
        val bid = seatBidArray
            .optJSONObject(0)
            ?.optJSONArray("bid")
            ?.optJSONObject(0)
            ?: return

        // optString gives "" for absent keys, so these ids are never null here.
        creativeId = bid.optString("crid")
        auctionId = bid.optString("id")

        val adm = bid.optString("adm")
        // Base64.decode throws IllegalArgumentException on invalid input, and the raw adm string
        // is kept in that case.
        adMarkup = try {
            String(Base64.decode(adm, Base64.DEFAULT), StandardCharsets.UTF_8)
        } catch (ex: Exception) {
            adm
        }

        // adMarkup is always non-null here, because both branches yield a String.
        adMarkup?.let { admStr ->
            when {
                admStr.startsWith("<VAST", ignoreCase = true) ||
                        admStr.startsWith("<?xml", ignoreCase = true) -> {
                    adDataType = AdDataType.VAST
                    renderType = AdRenderType.VIDEO
                    vastXml = admStr
                }

                else -> {
                    adDataType = AdDataType.MRAID
                    renderType = AdRenderType.HTML
                    htmlMarkup = admStr
                }
            }
        }
    }
}
