/*
 * Performs one blocking HTTP request through HttpURLConnection and turns the outcome into a
 * DataState. execute builds the URL from fullUrl plus queryParams, applies the method, headers and
 * timeouts, writes the body for POST and PUT, then reads the status. A 2xx status yields the
 * response text as data. Any other status, or a thrown failure, yields an error state, and some of
 * these are reported to ErrorLogger first.
 */
package tech.jalvalor.core_sdk.network

import java.io.BufferedReader
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.SdkStringUtils

class RequestTask(
    private val fullUrl: String,
    private val method: String,
    private val queryParams: Map<String, String>?,
    private val headers: Map<String, String>?,
    private val body: Any?
) {

    /**
     * Returns a DataState rather than throwing, since every Throwable is caught below.
     */
    fun execute(): DataState<String> {
        var connection: HttpURLConnection? = null
        try {
            val loadingState = DataState<String>(loading = true)

            val url = URL(SdkStringUtils.appendQueryParams(fullUrl, queryParams))
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = method
            // Both limits are in milliseconds, so connecting and each read may each wait up to ten
            // seconds.
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 10000

            headers?.forEach { (key, value) ->
                urlConnection.setRequestProperty(key, value)
            }

            // The comparison is exact and case-sensitive, so a body given with any other method is
            // never sent; a null body sends an empty string.
            if (method == "POST" || method == "PUT") {
                urlConnection.doOutput = true
                urlConnection.outputStream.use { os ->
                    os.bufferedWriter().use {
                        it.write(body?.toString() ?: "")
                    }
                }
            }

            urlConnection.connect()
            // Only a connected request is disconnected when handling the response fails
            connection = urlConnection
            // Reading responseCode waits for the server's reply; for example, 201 takes the
            // success branch and 404 the error branch.
            return when (connection.responseCode) {
                in 200..299 -> {
                    val inputStream = connection.inputStream
                    // An empty success body, as with a 204 reply, gives data equal to "".
                    val response = inputStream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
                    DataState(data = response)
                }
                else -> {
                    val errorMessage = connection.errorStream?.bufferedReader()?.use(BufferedReader::readText)
                    // When there is no error stream, errorMessage is null and the logged text
                    // becomes the string "null".
                    ErrorLogger.logError(
                        errorMessage = errorMessage.toString(),
                        type = "GET_API_NON_SUCCESS_CALLBACK",
                        errorCode = connection.responseCode.toString(),
                        requestBody = body?.toString() ?: "",
                        requestHeaders = headers?.toString() ?: "",
                        requestParams = queryParams?.toString() ?: "",
                        requestEndpoint = fullUrl
                    )
                    DataState(
                        error = errorMessage ?: "Unknown error"
                    )
                }
            }
        } catch (e: Throwable) {
            // IOException covers the listed socket and SSL types as well, so every I/O failure
            // stays unreported; only other throwables are logged with their stack trace.
            when (e) {
                is SocketTimeoutException,
                is ConnectException,
                is SocketException,
                is UnknownHostException,
                is SSLHandshakeException,
                is SSLPeerUnverifiedException,
                is SSLException,
                is IOException,
                is AssertionError,
                is ArrayIndexOutOfBoundsException -> {
                    // These failures are not reported
                }
                else -> {
                    ErrorLogger.logError(
                        errorMessage = e.stackTraceToString(),
                        type = "GET_API_CALLING_EXCEPTION",
                        requestBody = body?.toString() ?: "",
                        requestHeaders = headers?.toString() ?: "",
                        requestParams = queryParams?.toString() ?: "",
                        requestEndpoint = fullUrl
                    )
                }
            }
            // Callers cannot tell error states apart by type; for a failure with no message the
            // text ends in "null".
            return DataState(error = "Unexpected error occurred: ${e.message}")
        } finally {
            // Runs on both return paths and after a caught failure.
            connection?.disconnect()
        }
    }
}
