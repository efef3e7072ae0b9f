/*
 * Loads a rewarded ad by building a bid request, decoding the reply as a JSON list of bid
 * responses and copying the first entry's fields onto the shared ad object. It then hands the
 * markup to VAST caching or static preparation. Fields written early, such as requestId and
 * demandPartner, are read by the error logs that come later. When no reply data comes back, the
 * listener gets NO_FILL. Any throwable ends in INTERNAL_ERROR plus a log entry. After a successful
 * parse, rendering params flagged as the default config are also saved to DataStore.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdError
import tech.jalvalor.cracklertbsdk.vast.VastConstants
import tech.jalvalor.cracklertbsdk.dataStore

internal class AdLoadCoroutine(
    private val context: Context,
    private val ad: CrackleRtbRewardedAd,
    private val bidFloor: Double
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The outer try catches anything thrown by request generation, the cast below or the
        // listener call, so invoke itself never throws.
        try {
            // The literal 3 passed here is also the value passed to saveOptParams below.
            val dataState = BidRequestManager.generateBidRequest(
                context,
                ad.adUnitId,
                bidFloor,
                3,
                null,
                ad.requireConfigParams
            )
            // The data must be a String or null. Any other type throws ClassCastException, which
            // the outer catch reports as INTERNAL_ERROR.
            val str = dataState.data as String?
            when (str) {
                null -> {
                    ad.listener?.onAdLoadFailed(AdError.NO_FILL, ad.coreConfigParams)
                }

                else -> {
                    try {
                        // The whole body must be a JSON array. An empty array makes bidResponse[0]
                        // throw, which lands in the catch below and reports INTERNAL_ERROR.
                        val json = ApiRequests.lenientJson
                        val bidResponse =
                            json.decodeFromString(
                                ListSerializer(BidResponse.serializer()),
                                str
                            )
                        ad.bidResponse = bidResponse[0]
                        ad.coreConfigParams = bidResponse[0]?.coreConfigParams
                        // When the response has no renderingParams,
                        // VastConstants.controlsConfigJson is used, so the DataStore step always
                        // has a string to parse.
                        ad.renderingParams =
                            ad.bidResponse?.renderingParams?.toString()
                                ?: VastConstants.controlsConfigJson

                        // A null adm gives NO_FILL, yet optParams and vastParams are still saved
                        // and the rendering-params step still runs.
                        if (ad.bidResponse?.adm != null) {

                            ad.adMarkup = ad.bidResponse?.adm ?: ""
                            // Only a logEnabled of exactly 1 turns logging on. For example, 0, 2
                            // or a missing value all set it to false.
                            var loggingParam = ad.bidResponse?.logEnabled ?: 0
                            BidRequestManager.loggingEnabled.set(loggingParam == 1)
                            ad.demandPartner = ad.bidResponse?.demandPartner ?: ""

                            val impressionTracker = ad.bidResponse?.impressionTracker ?: ""
                            // requestId is taken from the impression tracker and keys every later
                            // logError for this ad.
                            ad.requestId =
                                AdConstants.processTracker(impressionTracker)

                            ad.privacyIconDisplay = ad.bidResponse?.privacyIconDisplay ?: false
                            // vastEnabled is set true first; the static branches below reset it to
                            // false.
                            ad.vastEnabled.set(true)

                            // Worked example: creativeType null with adm "<VAST ...>" is cached as
                            // VAST. creativeType "BANNER" goes to static preparation whatever the
                            // markup holds.
                            when (ad.bidResponse?.creativeType) {
                                "VAST" -> {
                                    ad.cacheVastAdInBackground()
                                }

                                null -> {
                                    if (ad.adMarkup.contains("<VAST")) {
                                        ad.cacheVastAdInBackground()
                                    } else {
                                        ad.vastEnabled.set(false)
                                        ad.prepareStaticAd()
                                    }
                                }

                                else -> {
                                    ad.vastEnabled.set(false)
                                    ad.prepareStaticAd()
                                }
                            }
                        } else {
                            ad.listener?.onAdLoadFailed(AdError.NO_FILL, ad.coreConfigParams)
                        }

                        ad.bidResponse?.optParams?.let {
                            AdConstants.saveOptParams(context, it, 3)
                        }

                        ad.bidResponse?.vastParams?.let { AdConstants.saveVastParams(context, it) }

                    } catch (e: Throwable) {
                        // requestId and demandPartner hold only what was set before the failure,
                        // possibly their initial values.
                        BidRequestManager.logError(
                            ad.requestId,
                            "Sdk Ver: 2.2.28 Unknown Error Time is : ${
                                System.currentTimeMillis()
                            }" +
                                    "Adm is ${ad.adMarkup}" +
                                    "Error Is: ${e.message}",
                            ad.demandPartner
                        )
                        ad.listener?.onAdLoadFailed(AdError.INTERNAL_ERROR, ad.coreConfigParams)
                        // Returning here skips the DataStore save of rendering params.
                        return
                    }
                    try {

                        val json = ad.renderingParams
                        val obj = JSONObject(json)

                        // optString gives an empty string for a missing key, so only an explicit
                        // value of "true" saves the config. Malformed JSON is dropped silently by
                        // the empty catch, and a null ad.context skips the save.
                        if (obj.optString("is_default_config").toString() == "true") {
                            ad.context?.let { auxContext ->
                                auxContext.dataStore.edit { preferences ->
                                    preferences[ad.configPreferenceKey] = json
                                }
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
        } catch (e: Throwable) {
            // The listener is told before logging, so it is still notified even if building the
            // log message throws.
            ad.listener?.onAdLoadFailed(AdError.INTERNAL_ERROR, ad.coreConfigParams)
            val stackTrace = e.stackTrace.joinToString("\n")
            BidRequestManager.logError(
                ad.requestId,
                "Sdk Ver: 2.2.28 Fetching & Parsing Response Error " +
                        "Time is : ${System.currentTimeMillis()}" +
                        " stackTrace is $stackTrace " +
                        " and message is ${e.localizedMessage}",
                ad.demandPartner
            )
        }
    }
}
