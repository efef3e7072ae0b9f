/*
 * Performs one blocking HTTP call with HttpURLConnection and turns the outcome into a DataState of
 * String. execute builds the full URL from the query parameters, sets method, timeouts and
 * headers, writes a body for POST and PUT, then passes the connection to readResponse. Any
 * throwable becomes an error state, and the connection is disconnected in the finally block. With
 * a request encryptor the body goes out as bytes from encryptBody, otherwise as UTF-8 text; with a
 * response decryptor a success body is decrypted, otherwise it is read as text.
 */
package tech.jalvalor.cracklertbsdk.network

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.PayloadDecryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.PayloadEncryptor
import tech.jalvalor.cracklertbsdk.core.domain.extension.UrlBuilder
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants

internal class HttpRequestCall(
    private val url: String,
    private val httpMethod: String,
    private val queryParams: Map<String, String>?,
    private val headers: Map<String, String>?,
    private val body: Any?,
    private val requestEncryptor: PayloadEncryptor?,
    private val responseDecryptor: PayloadDecryptor?,
) {
    fun execute(): DataState<String> {
        var connection: HttpURLConnection? = null

        return try {
            val fullUrl = UrlBuilder.build(url, queryParams)
            connection = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = httpMethod
                // Connect and read each wait up to 10 seconds before throwing, which the catch
                // below turns into an error state.
                connectTimeout = 10_000
                readTimeout = 10_000

                headers?.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }

                // Only POST and PUT send a body; for any other method a set body is ignored.
                if (httpMethod == "POST" || httpMethod == "PUT") {
                    doOutput = true
                    writeBody(this)
                }
            }

            // If writing the body already opened the connection, this call is ignored.
            connection.connect()
            readResponse(connection)
        } catch (e: Throwable) {
            // Catching Throwable also covers timeouts and I/O failures; a null message appears as
            // the text "null".
            DataState.error("Unexpected error occurred: ${e.message}")
        } finally {
            connection?.disconnect()
        }
    }

    private fun writeBody(connection: HttpURLConnection) {
        connection.outputStream.use { outputStream ->
            if (requestEncryptor != null) {
                // An already buffered stream is reused; otherwise it is wrapped with an 8 KB
                // buffer.
                val buffered = (outputStream as? BufferedOutputStream)
                    ?: BufferedOutputStream(outputStream, 8192)

                buffered.use { bos ->
                    // A missing body is sent as the text "null"
                    val jsonString = body.toString()
                    val bytesToWrite = encryptBody(jsonString)
                    bos.write(bytesToWrite)
                }
            } else {
                // Without an encryptor a null body is sent as an empty string.
                val bw = BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8), 8192)
                bw.use { writer ->
                    writer.write(body?.toString() ?: "")
                }
            }
        }
    }

    private fun readResponse(connection: HttpURLConnection): DataState<String> {
        val responseCode = connection.responseCode

        return when {
            // With a decryptor, only status 200 with a non-empty body is decrypted; for example, a
            // 204 reports "No Fill".
            responseCode in 200..299 && responseDecryptor != null -> {
                val decrypted = connection.inputStream?.use { it.readBytes() }

                if (responseCode == 200 && decrypted != null && decrypted.isNotEmpty()) {
                    DataState(responseDecryptor.decrypt(decrypted))
                } else {
                    DataState.error("No Fill")
                }
            }

            responseCode in 200..299 -> {
                val response = connection.inputStream?.bufferedReader()?.use { it.readText() }
                // A missing input stream yields an empty success rather than an error.
                DataState(response ?: "")
            }

            else -> {
                // Non-2xx responses carry the server's error body as the message when there is
                // one.
                val errorResponse =
                    connection.errorStream?.bufferedReader()?.use { it.readText() }
                DataState.error(errorResponse ?: "Unknown error")
            }
        }
    }

    private fun encryptBody(jsonString: String): ByteArray {
        return runCatching {
            // The flag is read on every call. The non-null assertion holds because writeBody only
            // calls this when requestEncryptor is set.
            if (AdConstants.encryptionEnabled.get()) {
                PayloadEncryptor.encryptAndCompress(jsonString, requestEncryptor!!.encryptionKey)
            } else {
                PayloadEncryptor.compressGzip(jsonString)
            }
        }.getOrElse {
            BidRequestManager.logError("", it.toString(), "encrypt")
            ByteArray(1)
        }
    }
}
