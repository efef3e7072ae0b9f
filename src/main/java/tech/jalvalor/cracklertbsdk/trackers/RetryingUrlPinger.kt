/*
 * Sends GET requests to one URL until a 200 or 204 answer arrives or the attempt counter reaches
 * maxAttempts, waiting longer after each failed attempt. The counter is an IntRef owned by the
 * caller, so attempts made here count toward its total, and a counter already at maxAttempts sends
 * nothing. Every failure, including a malformed URL, is swallowed instead of thrown.
 */
package tech.jalvalor.cracklertbsdk.trackers

import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal class RetryingUrlPinger(private val urlString: String, private val attempts: Ref.IntRef, private val maxAttempts: Int) {

    suspend fun pingWithRetry() {
        var currentConnection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            while (attempts.element < maxAttempts) {
                // Any exception inside one attempt counts as a failed attempt instead of ending
                // the loop.
                val success = runCatching {
                    val connection = url.openConnection() as HttpURLConnection
                    currentConnection = connection
                    try {
                        connection.connectTimeout = CONNECTION_TIMEOUT_MS
                        connection.readTimeout = CONNECTION_TIMEOUT_MS
                        connection.addRequestProperty("Connection", "close")
                        connection.requestMethod = "GET"
                        connection.connect()
                        val responseCode = connection.responseCode
                        responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT
                    } finally {
                        connection.disconnect()
                    }
                }.getOrDefault(false)

                if (success) {
                    return
                }
                // Exponential backoff: 1s, 2s, 4s, ...
                delay(BASE_DELAY_MS * Math.pow(BACKOFF_BASE, attempts.element.toDouble()).toLong())
                // The counter advances after the wait, so the wait uses the failed attempt's
                // index: index 0 waits 1000 ms and index 2 waits 4000 ms.
                attempts.element++
            }
        } catch (ignored: Throwable) {
        } finally {
            currentConnection?.disconnect()
        }
    }

    private companion object {
        const val CONNECTION_TIMEOUT_MS = 15_000
        const val BASE_DELAY_MS = 1_000L
        const val BACKOFF_BASE = 2.0
    }
}
