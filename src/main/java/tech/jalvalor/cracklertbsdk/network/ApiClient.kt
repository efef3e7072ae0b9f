package tech.jalvalor.cracklertbsdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.PayloadDecryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.PayloadEncryptor

internal object ApiClient {
    /**
     * Sends one request on Dispatchers.IO, its payload encrypted and its answer decrypted when given the means.
     */
    suspend fun request(
        endPoint: String,
        method: String,
        headers: Map<String, String>? = null,
        payload: Any? = null,
        encryptor: PayloadEncryptor? = null,
        decryptor: PayloadDecryptor? = null
    ): DataState<String> = withContext(Dispatchers.IO) {
        HttpRequestCall(link(endPoint), method, null, headers, payload, encryptor, decryptor).execute()
    }

    /** Points the SDK's fixed server addresses at the "backend" setting's server (this machine, for runs and tests) when set. */
    private fun link(endPoint: String): String =
        System.getProperty("backend")?.let { endPoint.replaceFirst(Regex("^\\w+://[^/]+/"), it) } ?: endPoint
}
