package tech.jalvalor.core_sdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ApiClient {
    /**
     * Runs on Dispatchers.IO so the blocking HttpURLConnection work never occupies the caller's
     * thread.
     */
    suspend fun request(
        fullUrl: String,
        method: String,
        headers: Map<String, String>? = null,
        queryParams: Map<String, String>? = null,
        body: Any? = null
    ): DataState<String> = withContext(Dispatchers.IO) {
        val task = RequestTask(link(fullUrl), method, queryParams, headers, body)
        task.execute()
    }

    /** Points the SDK's fixed server addresses at the "backend" setting's server (this machine, for runs and tests) when set. */
    private fun link(fullUrl: String): String =
        System.getProperty("backend")?.let { fullUrl.replaceFirst(Regex("^\\w+://[^/]+/"), it) } ?: fullUrl
}
