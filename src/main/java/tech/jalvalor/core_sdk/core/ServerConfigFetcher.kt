/*
 * Posts the package name, country, a fixed version string and the non-zero in-house counters to
 * the server-config endpoint when a forced refresh is due, the cooldown has passed, or the
 * cooldown is ignored. On a non-null response it subtracts the sent counters from the live entries
 * and refreshes ApiRepository values. It saves the body unless it is empty or "[]". Any throwable
 * goes to ErrorLogger instead of propagating.
 */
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
            val isDue = AdCacheManager.timingConfig.nextRefreshAt <= System.currentTimeMillis()
            // forceRefresh counts only once nextRefreshAt is reached, and this flag is appended to
            // the URL as "true" or "false".
            val shouldFetch = isDue && forceRefresh
            val cooldownPassed = AdCacheManager.timingConfig.cooldownUntil <= System.currentTimeMillis()

            // Fetch if a forced refresh is due, or if the cooldown has passed or is ignored
            if (shouldFetch || cooldownPassed || ignoreCooldown) {
                // Entries with both weight and rank at zero are skipped: weight 0 and rank 0 is
                // dropped, while weight 0 and rank 2 is sent.
                val snapshots = SdkStore.inHouseStats.items
                    .filter { it.weight != 0 || it.rank != 0 }
                    .map { CounterEntry(it.title, it.weight, it.rank) }

                val req = ServerConfigRequest(
                    context.packageName.toString(),
                    AdCacheManager.countryCode.get(),
                    "1.2.6",
                    snapshots
                )

                val headers = mapOf(
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                    "Connection" to "close",
                    "requestId" to "sdk_request"
                )

                val body = JSONObject(ApiRepository.json.encodeToString(req))

                val rawInHouse = ApiClient.request(
                    fullUrl = "https://hb.adserver.example/user-module/getServerConfig/" + shouldFetch,
                    method = "POST",
                    headers = headers,
                    body = body
                )

                val data = rawInHouse.data as String?
                if (data != null) {
                    val reqMap = snapshots.associateBy { it.title }
                    // Subtracting keeps counts added while the request was running: if weight 5
                    // was sent and the entry now holds 7, it is left at 2.
                    for (ad in SdkStore.inHouseStats.items) {
                        reqMap[ad.title]?.let {
                            ad.weight -= it.weight
                            ad.rank -= it.rank
                        }
                    }

                    val configRepository = ApiRepository(context)
                    configRepository.updateValues()

                    if (data != "[]" && data.isNotEmpty()) {
                        configRepository.saveInHouseApi(data)
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                errorMessage = e.stackTraceToString(),
                type = "IN_HOUSE_API_EXCEPTION"
            )
        }
    }

}
