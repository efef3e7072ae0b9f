/*
 * Loads one interstitial bid for a CrackleRtbInterstitialAd. It builds and sends a bid request,
 * decodes the reply as a list of BidResponse, and copies the first entry's markup, trackers and
 * settings onto the ad, where the event listener later reads them. VAST markup goes to
 * parseVastInBackground, and other markup reports success at once. Opt and VAST params are then
 * saved, and a default rendering config is persisted to the ad's data store. Failures report
 * NO_FILL or INTERNAL_ERROR to the listener and are logged through BidRequestManager.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.dataStore
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdError
import tech.jalvalor.cracklertbsdk.vast.VastConstants

suspend fun CrackleRtbInterstitialAd.fetchAd(
    context: Context, bidPrice: Double
) {
    try {
        val demandParams = BidRequestManager.generateBidRequest(
            context,
            adUnitId,
            bidPrice,
            2,
            null,
            requireConfigParams
        )

        // A null data field means no bid: the listener gets NO_FILL and no field of the ad is
        // changed.
        val adJsonStr = demandParams.data ?: run {
            listener?.onAdLoadFailed(
                AdError.NO_FILL, coreConfigParams
            )
            return
        }

        try {

            val adJson =
                ApiRequests.lenientJson.decodeFromString(
                    ListSerializer(BidResponse.serializer()),
                    adJsonStr
                )

            // Only the first response is used. An empty list throws here and ends in the
            // INTERNAL_ERROR branch below.
            bidResponse = adJson[0]

            coreConfigParams = bidResponse?.coreConfigParams
            // Falls back to VastConstants.controlsConfigJson when the response has no rendering
            // params. The value is parsed again further down.
            renderingParams =
                bidResponse?.renderingParams?.toString() ?: VastConstants.controlsConfigJson

            when (bidResponse?.adm) {
                null -> {
                    listener?.onAdLoadFailed(
                        AdError.NO_FILL, coreConfigParams
                    )
                }

                else -> {
                    adm = bidResponse?.adm.orEmpty()
                    BidRequestManager.loggingEnabled.set(bidResponse?.logEnabled == 1)
                    demandPartner = bidResponse?.demandPartner.orEmpty()
                    impressionUrl =
                        AdConstants.processTracker(bidResponse?.impressionTracker.orEmpty())
                    privacyIconDisplay = bidResponse?.privacyIconDisplay ?: false
                    isBidBased.set(true)
                    // Without a creativeType, markup containing "<VAST" is still treated as VAST.
                    // isBidBased stays true only on the VAST paths.
                    when (bidResponse?.creativeType) {
                        null -> {
                            if (adm.contains("<VAST")) {
                                parseVastInBackground()
                            } else {
                                isBidBased.set(false)
                                notifyLoadSucceeded()
                            }
                        }

                        "VAST" -> {
                            parseVastInBackground()
                        }

                        else -> {
                            isBidBased.set(false)
                            notifyLoadSucceeded()
                        }
                    }
                }
            }
            // This is reached even after a NO_FILL for a missing adm, so opt and VAST params from
            // the response are still saved.
            val opt = bidResponse?.optParams
            opt?.let {
                AdConstants.saveOptParams(
                    context,
                    it,
                    counter = 2
                )
            }
            val vast = bidResponse?.vastParams
            vast?.let { AdConstants.saveVastParams(context, vast) }
        } catch (ex: Throwable) {
            val errStr =
                "Sdk Ver: 2.2.28 Unknown Error Time is : ${System.currentTimeMillis()}Adm is $adm" + "Error Is: ${ex.message}"
            BidRequestManager.logError(
                impressionUrl,
                errStr,
                demandPartner
            )
            listener?.onAdLoadFailed(
                AdError.INTERNAL_ERROR, coreConfigParams
            )
            // Returning here skips the rendering-config step below.
            return
        }
        try {
            val parsedJson = JSONObject(renderingParams)
            val defaultParamValue = parsedJson.optString("is_default_config")
            if (defaultParamValue == "true") {
                // Uses the ad's own context property, not the context argument. If it or its data
                // store is null, the step is skipped.
                val applicationContext = this.context ?: return
                val dataStore =
                    applicationContext.dataStore ?: return
                dataStore.edit { store ->
                    store[PrefsKeys.errorLoggerKey(false)] = renderingParams
                }
            }
        } catch (ex: Throwable) {
            //silently ignore
        }

    } catch (ex: Throwable) {
        // Handles failures outside the inner blocks, such as from generateBidRequest, and logs the
        // full stack trace.
        listener?.onAdLoadFailed(
            AdError.INTERNAL_ERROR, coreConfigParams
        )
        val stackTrace = ex.stackTrace.joinToString("\n")
        val errStr =
            "Sdk Ver: 2.2.28 Fetching & Parsing Response Error Time is : ${System.currentTimeMillis()}" + " stackTrace is $stackTrace" + "  and message is ${ex.localizedMessage}"
        BidRequestManager.logError(
            impressionUrl,
            errStr,
            demandPartner
        )
    }

}
