package tech.jalvalor.core_sdk.core

import android.content.Context
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import tech.jalvalor.core_sdk.network.ApiClient

class ServerConfigFetcher(
    private val forceRefresh: Boolean,
    private val ignoreCooldown: Boolean,
    private val context: Context,
) {
    suspend fun fetch() {
        try {
            // Both timing checks compare against the wall clock, so a device clock change can make
            // a refresh due or end the cooldown early.
            val isDue = Utils.timingConfig.nextRefreshAt <= System.currentTimeMillis()
            // A forced refresh only counts once nextRefreshAt has passed; forceRefresh alone does
            // not trigger it.
            val shouldFetch = isDue && forceRefresh
            val cooldownPassed = Utils.timingConfig.cooldownUntil <= System.currentTimeMillis()

            // Fetch if a forced refresh is due, or if the cooldown has passed or is ignored
            if (shouldFetch || cooldownPassed || ignoreCooldown) {
                // Counters with both values zero are left out; the snapshot fixes what gets
                // subtracted later, so increments made during the request survive.
                val snapshots = AdStatsTracker.inHouseStats.counters
                    .filter { it.requests != 0 || it.failures != 0 }
                    .map { CounterSnapshot(it.key, it.requests, it.failures) }

                val req = ServerConfigRequest(
                    context.packageName.toString(),
                    Utils.countryCode.get(),
                    "1.2.6",
                    snapshots
                )

                val headers = mapOf(
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                    "Connection" to "close",
                    "requestId" to "sdk_request"
                )

                val body = JSONObject(ConfigRepository.json.encodeToString(req))

                // The boolean shouldFetch is appended to the path, giving a URL ending in "true"
                // or "false".
                val rawInHouse = ApiClient.request(
                    url = "https://hb.adserver.example/user-module/getServerConfig/" + shouldFetch,
                    method = "POST",
                    headers = headers,
                    body = body
                )

                // A null data value means the call failed; counters then stay untouched and are
                // sent again on the next fetch.
                val data = rawInHouse.data as String?
                if (data != null) {
                    // Subtracting the sent amounts rather than zeroing keeps counts that grew
                    // while the request was in flight.
                    val reqMap = snapshots.associateBy { it.key }
                    for (ad in AdStatsTracker.inHouseStats.counters) {
                        reqMap[ad.key]?.let {
                            ad.requests -= it.requests
                            ad.failures -= it.failures
                        }
                    }

                    val configRepository = ConfigRepository(context)
                    configRepository.updateValues()

                    // An empty body or "[]" keeps the previously saved config.
                    if (data != "[]" && data.isNotEmpty()) {
                        configRepository.saveInHouseApi(data)
                    }
                }
            }
        } catch (e: Throwable) {
            // Every failure, including cancellation, is logged and swallowed so the caller never
            // sees an exception.
            ErrorLogger.logError(
                errorMessage = e.stackTraceToString(),
                type = "IN_HOUSE_API_EXCEPTION"
            )
        }
    }

}
