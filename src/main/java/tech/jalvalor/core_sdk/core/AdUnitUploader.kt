/*
 * Builds per-unit and per-creative statistics from SdkStore.stats and posts them in batches of ten
 * to a statistics endpoint. upload is throttled by config.uploadIntervalMillis against
 * stats.lastUploadMillis and skips the group named after the current UTC date. After each batch
 * whose response carries data, it sets enabled on the matching stored entries, so later calls
 * leave them out, and then calls repository.updateValues. Unit batches all go before creative
 * batches, and each request fills one list and leaves the other empty.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import org.json.JSONObject
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.network.DataState

/**
 * Reads and changes the shared SdkStore.stats object. It reads settings from
 * AdCacheManager.config.
 */
class AdUnitUploader(
    private val context: Context,
    private val repository: ApiRepository,
) {

    /**
     * Returns without any network call while the interval has not passed. Any exception ends the
     * whole run, so later batches are not sent.
     */
    suspend fun upload() {
        // Any failure while collecting or uploading is swallowed
        try {
            // Taken once for the throttle check only. Later timestamps are read fresh after each
            // successful batch.
            val now = System.currentTimeMillis()

            // The check uses <=, so an exact match also skips. For example, an interval of 3600000
            // with the last upload 3600000 ms ago returns here.
            if (now - SdkStore.stats.lastUploadMillis <= AdCacheManager.config.uploadIntervalMillis) return

            // Compared with group names below, so today's group is only excluded if its name uses
            // this same string format.
            val utcDate = AdCacheManager.getUtcDateString()
            // The device id is read only when collectDeviceId is set.
            val deviceId = if (AdCacheManager.config.collectDeviceId) {
                DeviceStore.getDeviceId(context)
            } else ""

            // Today's group is still being filled and is left out
            val groupList = SdkStore.stats.items.filter { it.name != utcDate }

            // One record per unit whose enabled flag is false. Every numeric field is sent as its
            // toString text.
            val unitsList = buildList {
                groupList.forEach { group ->
                    group.entries.filterNot { it.enabled }.forEach { unit ->
                        add(
                            AdUnitRecord(
                                bundle = context.packageName.toString(),
                                "1.2.6",
                                uid = SdkStore.stats.uid,
                                appKey = AdCacheManager.config.appKey,
                                sdkName = AppInfo.sdkName,
                                deviceId = deviceId,
                                group = group.name,
                                unit = unit.name,

                                impression = unit.totals.totalMillis.toString(),
                                loadCount = unit.totals.count.toString(),
                                clicks = unit.totals.maxMillis.toString(),
                                creativeCount = unit.totals.minMillis.toString(),

                                pubRecord = unit.window.requests.toString(),
                                earnRecord = unit.window.loaded.toString(),
                                time = unit.window.impressions.toString(),

                                singleCountryPub = unit.daily.requests.toString(),
                                allCountryPub = unit.daily.loaded.toString(),
                                singleCountryError = unit.daily.impressions.toString(),

                                creativeError = unit.ratio.toString(),
                                loadRate = unit.count.toString(),
                            )
                        )
                    }
                }
            }

            // Filters on each creative's own enabled flag and ignores the flag of its unit. A
            // creative can therefore be sent after its unit is marked.
            val creativeList = buildList {
                groupList.forEach { group ->
                    group.entries.forEach { unit ->
                        unit.entries.filterNot { it.enabled }.forEach { creative ->
                            add(
                                AdCreativeRecord(
                                    bundle = context.packageName.toString(),
                                    sdkVersion = "1.2.6",
                                    uid = SdkStore.stats.uid,
                                    appKey = AdCacheManager.config.appKey,
                                    sdkName = AppInfo.sdkName,
                                    deviceId = deviceId,
                                    group = group.name,
                                    unit = unit.name,
                                    creativeId = creative.label,

                                    clickCount = creative.primaryWindow.totalMillis.toString(),
                                    impression = creative.primaryWindow.count.toString(),
                                    loadCount = creative.primaryWindow.maxMillis.toString(),
                                    loadErrorCount = creative.primaryWindow.minMillis.toString(),

                                    creativeRevenue = creative.secondaryWindow.totalMillis.toString(),
                                    pubRecord = creative.secondaryWindow.count.toString(),
                                    earnRecord = creative.secondaryWindow.maxMillis.toString(),
                                    time = creative.secondaryWindow.minMillis.toString(),

                                    singleCreativePub = creative.primaryLimits.requests.toString(),
                                    allCreativePub = creative.primaryLimits.loaded.toString(),
                                    singleCreativeError = creative.primaryLimits.impressions.toString(),

                                    creativeLoadRate = creative.secondaryLimits.requests.toString(),
                                    flow = creative.secondaryLimits.loaded.toString(),
                                    streamShow = creative.secondaryLimits.impressions.toString(),

                                    showTime = creative.ratio.toString(),
                                    creativeType = creative.timeoutMillis.toString()
                                )
                            )
                        }
                    }
                }
            }

            // Batches go out one after another because send suspends. For example, 23 units give
            // batches of 10, 10 and 3. A batch without data leaves its units unmarked, so a later
            // run retries them.
            unitsList.chunked(10).forEach { data ->
                val response = send(data, listOf())
                // Success means only that response.data is not null.
                if (response.data != null) {
                    // Set after any successful batch. A later call within the interval is then
                    // skipped even if other batches failed.
                    SdkStore.stats.lastUploadMillis = System.currentTimeMillis()

                    // Finds the first group and unit with matching names. If either is missing,
                    // the chain stops and nothing is marked.
                    data.forEach { unit ->
                        SdkStore.stats.items.find { it.name == unit.group }
                            ?.entries?.find { it.name == unit.unit }
                            ?.enabled = true
                    }
                    // Called once per successful batch, after its flags are set.
                    repository.updateValues()
                }
            }

            creativeList.chunked(10).forEach { data ->
                val response = send(listOf(), data)
                if (response.data != null) {
                    SdkStore.stats.lastUploadMillis = System.currentTimeMillis()

                    // Creatives are matched by label against creativeId inside the unit found by
                    // name.
                    data.forEach { creative ->
                        SdkStore.stats.items.find { it.name == creative.group }
                            ?.entries?.find { it.name == creative.unit }
                            ?.entries?.find { it.label == creative.creativeId }
                            ?.enabled = true
                    }
                    repository.updateValues()
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Wraps both lists in a single AdUnitRequest and returns whatever DataState ApiClient.request
     * produces.
     */
    private suspend fun send(
        units: List<AdUnitRecord>,
        creatives: List<AdCreativeRecord>,
    ): DataState<*> {
        // The serialized text is parsed again into a JSONObject for the request body.
        val jsonString =
            ApiRepository.json.encodeToString(
                AdUnitRequest.serializer(), AdUnitRequest(
                    units = units,
                    creatives = creatives,
                )
            )
        // Connection: close asks the server not to keep the connection open after each batch.
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Connection" to "close",
            "requestId" to "sdk_request",
        )
        return ApiClient.request(
            fullUrl = "https://api.adstats.example/user-module/v2/saveSDKAdUnitData",
            method = "POST",
            headers = headers,
            body = JSONObject(jsonString),
        )
    }
}
