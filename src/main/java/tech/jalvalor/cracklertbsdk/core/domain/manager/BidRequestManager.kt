package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.content.Context
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Banner
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BannerFormat
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Impression
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.extension.getNetworkType
import tech.jalvalor.cracklertbsdk.core.domain.utils.Utils
import tech.jalvalor.cracklertbsdk.trackers.RetryingUrlPinger
import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.network.DataState

object BidRequestManager {
    // Variable to track if logging to the backend is enabled
    val loggingEnabled: AtomicBoolean = AtomicBoolean(true)

    // List to log errors before sending them to the backend
    val errorLogList: MutableList<ErrorLog> =
        Collections.synchronizedList(mutableListOf<ErrorLog>())

    /**
     * Generates a bid request for the ad and sends it to the RTB server.
     *
     * @param context The application context.
     * @param placementId The ad placement ID.
     * @param bidFloor The minimum price (bid floor) for the bid.
     * @return DataState containing the result of the bid request.
     */
    suspend fun generateBidRequest(
        context: Context,
        placementId: String,
        bidFloor: Double,
        adType: Int,
        sizes: ArrayList<AdSize>?,
        isTest: Boolean
    ): DataState<String> {
        try {
            // With the check enabled, an all-zero advertising id skips the request and returns an
            // empty result.
            if (Utils.ifaCheckEnabled.get() &&
                RequestDataManager.device.ifa == "00000000-0000-0000-0000-000000000000"
            ) {
                return DataState(null, "")
            }

            // determine latest connection type
            RequestDataManager.device.connectionType = context.getNetworkType()

            // apply device extensions if enabled
            if (Utils.extensionsEnabled.get()) {
                // compute impressionDepth and adCTR
                val (depth, hits) = when (adType) {
                    1 -> Utils.depthAdType1.get() to Utils.ctrHitsAdType1.get()
                    2 -> Utils.depthAdType2.get() to Utils.ctrHitsAdType2.get()
                    3 -> Utils.depthAdType3.get() to Utils.ctrHitsAdType3.get()
                    // Ad type 0 throws on purpose, so the catch below logs the exception and
                    // returns an empty result.
                    0 -> throw NullPointerException()
                    else -> 0 to 0
                }
                RequestDataManager.deviceExtensions?.let {
                    it.impressionDepth = depth
                    // Only a nonzero depth updates adCTR; for example 3 hits over 12 impressions
                    // gives 0.25.
                    if (depth != 0) it.adCTR = hits.toFloat() / depth
                }
            } else {
                // This clears the extensions on the device sent in the request; the separate
                // reference above is left unchanged.
                RequestDataManager.device.deviceExtensions = null
            }

            // determine if nextAllowedTime expired
            val now = System.currentTimeMillis()
            var reachedNextAllowed = false

            if (adType == 1) {
                // 1) one-shot skip
                if (Utils.oneShotCredits1.get() > 0) {
                    // Each credit skips exactly one request, so 2 credits drop the next two calls.
                    Utils.oneShotCredits1.set(Utils.oneShotCredits1.get() - 1)
                    return DataState(null, "")
                }
                // 2) cooldown
                if (now <= Utils.cooldownEnd1.get()) {
                    // The cooldown end time itself still counts as blocked.
                    return DataState(null, "")
                }
                // 3) per-minute burst limit
                if (Utils.burstLimit1.get() > 0) {
                    // The count is raised before the window check, so the first call after a
                    // window expires resets it to 1 and opens a new 60 second window.
                    Utils.burstCount1.set(Utils.burstCount1.get() + 1)
                    if (now > Utils.burstWindowEnd1.get()) {
                        Utils.burstCount1.set(1)
                        Utils.burstWindowEnd1.set(now + 60_000L)
                    } else if (Utils.burstCount1.get() > Utils.burstLimit1.get()) {
                        return DataState(null, "")
                    }
                }

                // The probe flag is set only for calls that got past the skip, cooldown and burst
                // checks.
                reachedNextAllowed = Utils.nextAllowedTime1.get() < now
            }

            if (adType == 2) {
                // 1) one-shot skip
                if (Utils.oneShotCredits2.get() > 0) {
                    // The same skip, cooldown and burst order as type 1, with its own counters.
                    Utils.oneShotCredits2.set(Utils.oneShotCredits2.get() - 1)
                    return DataState(null, "")
                }
                // 2) cooldown
                if (now <= Utils.cooldownEnd2.get()) {
                    return DataState(null, "")
                }
                // 3) per-minute burst limit
                if (Utils.burstLimit2.get() > 0) {
                    Utils.burstCount2.set(Utils.burstCount2.get() + 1)
                    if (now > Utils.burstWindowEnd2.get()) {
                        Utils.burstCount2.set(1)
                        Utils.burstWindowEnd2.set(now + 60_000L)
                    } else if (Utils.burstCount2.get() > Utils.burstLimit2.get()) {
                        return DataState(null, "")
                    }
                }

                reachedNextAllowed = Utils.nextAllowedTime2.get() < now
            }

            if (adType == 3) {
                // 1) one-shot skip
                if (Utils.oneShotCredits3.get() > 0) {
                    // The same skip, cooldown and burst order as type 1, with its own counters.
                    Utils.oneShotCredits3.set(Utils.oneShotCredits3.get() - 1)
                    return DataState(null, "")
                }
                // 2) cooldown
                if (now <= Utils.cooldownEnd3.get()) {
                    return DataState(null, "")
                }
                // 3) per-minute burst limit
                if (Utils.burstLimit3.get() > 0) {
                    Utils.burstCount3.set(Utils.burstCount3.get() + 1)
                    if (now > Utils.burstWindowEnd3.get()) {
                        Utils.burstCount3.set(1)
                        Utils.burstWindowEnd3.set(now + 60_000L)
                    } else if (Utils.burstCount3.get() > Utils.burstLimit3.get()) {
                        return DataState(null, "")
                    }
                }

                reachedNextAllowed = Utils.nextAllowedTime3.get() < now
            }

            // Prepare the request data for the bid request
            val requestData = BidRequest(
                device = RequestDataManager.device,
                user = RequestDataManager.user,
                app = RequestDataManager.app,
                imp = Impression(
                    id = Utils.requestCounter.addAndGet(1).toString(),
                    banner = if (sizes != null) Banner(
                        width = sizes[0].width,
                        height = sizes[0].height,
                        format = sizes.map { BannerFormat(width = it.width, height = it.height) }
                    ) else null,
                    tagId = placementId,
                    bidFloor = bidFloor,
                    displayManagerVer = "2.2.28"
                ),
                regs = RequestDataManager.regulation,
                omidFlag = CrackleRtbSdk.omidActive.get(),
                omidVersion = "1.5.2",
                reqCoreParams = isTest,
                reqOptParams = reachedNextAllowed
            )

            // Only this path returns a network result; every early return gives an empty
            // DataState.
            return ApiRequests.sendBidRequest(adType, requestData)
        } catch (e: Throwable) {
            logError(placementId, "$e", "GENERATING_BID_REQUEST_EXCEPTION")
        }
        return DataState(null, "")
    }

    /**
     * Logs an error to be sent to the backend.
     *
     * @param bidId The bid ID related to the error.
     * @param errorMessage The log message.
     * @param type The type of event that caused the error.
     */
    fun logError(bidId: String, errorMessage: String, type: String) {
        if (!loggingEnabled.get()) {
            return
        }

        // Locking the list keeps the add from interleaving with a flush that iterates it.
        synchronized(errorLogList) {
            errorLogList.add(
                ErrorLog(
                    bidId = bidId,
                    appId = Utils.packageName.get(),
                    errMsg = errorMessage,
                    dpName = type
                )
            )
        }
        // A flush is launched for every logged error, so several can run at once.
        ThreadManager.sdkIOScope.launch {
            flushErrorLogs()
        }
    }

    /**
     * Sends an error log to the backend for a specific ad placement ID.
     *
     * @param errorType The type of error to be logged.
     */
    @JvmStatic fun sendErrorLog(errorType: String?) {
        // Null and empty types are ignored, and nothing is launched for them.
        if (errorType != null && errorType != "") {
            ThreadManager.sdkIOScope.launch {
                submitErrorLog(errorType)
            }
        }
    }

    /** Sends the queued error logs to the logger endpoint; a batch that fails to go is queued again. */
    suspend fun flushErrorLogs() {
        val batch = synchronized(errorLogList) {
            errorLogList.toList().also { errorLogList.clear() }
        }
        if (batch.isEmpty()) return
        if (ApiRequests.sendErrorLogs(batch).error != null) {
            synchronized(errorLogList) { errorLogList.addAll(0, batch) }
        }
    }

    /** Pings a tracker URL, retrying up to three times. */
    suspend fun submitErrorLog(url: String) {
        RetryingUrlPinger(url, Ref.IntRef(), 3).pingWithRetry()
    }
}
