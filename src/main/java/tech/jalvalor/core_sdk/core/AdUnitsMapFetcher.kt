/*
 * Asks a remote endpoint for this app's ad-unit map for a given country and returns the raw,
 * untyped result from ApiClient.request.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import tech.jalvalor.core_sdk.network.ApiClient

object AdUnitsMapFetcher {
    suspend fun fetchAdUnitsMap(context: Context, country: String): Any? {
        val url = "https://api.adsdk.example/user-module/v5/getAppIdAdUnitsMap"
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Connection" to "close",
            "requestId" to "sdk_request"
        )
        // The body identifies the caller by package name and by the uid read from SdkStore.stats.
        val body = mapOf(
            "appId" to context.packageName,
            "country" to country,
            "version" to "1.2.6",
            "uid" to SdkStore.stats.uid
        )
        return ApiClient.request(url, "GET", headers, body)
    }
}
