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
        val task = RequestTask(fullUrl, method, queryParams, headers, body)
        task.execute()
    }
}
