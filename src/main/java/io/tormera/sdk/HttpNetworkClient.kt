/*
 * Runs HTTP calls through OkHttp and turns error codes, missing bodies and I/O failures into
 * SdkException2 subtypes. openStream and fetchString both go through createRequest. It builds the
 * request, passes the URL through backendLink, posts a JSON body for body requests and executes
 * the call synchronously. I/O failure messages are shortened by buildErrorMessage before they are
 * thrown.
 */
package io.tormera.sdk

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

internal class HttpNetworkClient(
    networkMonitor: NetworkMonitor,
    val logger: Logger2,
    val httpClient: OkHttpClient,
) : HttpClient {

    @Throws(SdkException2::class)
    override suspend fun openStream(request: HttpRequest): InputStream {
        logger.d("makeFileRequest - url = ${request.url}")
        // The body is returned open, so the caller owns the stream and must close it to release
        // the connection.
        return createRequest(request).byteStream()
    }

    @Throws(SdkException2::class)
    override suspend fun fetchString(request: HttpRequest): String {
        logger.d("makeRequest - url = ${request.url}")
        // string() reads the whole body and closes it.
        return createRequest(request).string()
    }

    @Throws(SdkException2::class)
    suspend fun createRequest(request: HttpRequest): ResponseBody {
        logger.d("createRequest - headers = ${request.headers}")
        // Requests without a body keep OkHttp's default GET method; only a BodyHttpRequest
        // switches to POST with a JSON body.
        val finalRequest = Request.Builder()
            .headers(request.headers.toHeaders())
            .url(link(request.url.toString()))
            .also { builder ->
                if (request is HttpRequest.BodyHttpRequest) {
                    logger.d("setting request body")
                    builder.post(
                        request.bodyJson.toRequestBody(
                            MEDIA_TYPE.toMediaTypeOrNull(),
                        ),
                    )
                }
            }.build()
        return try {
            // execute() blocks the calling thread even though this is a suspend function.
            val response = httpClient.newCall(finalRequest).execute()
            if (!response.isSuccessful) {
                logger.d("execute - not successful, statusCode = ${response.code}")
                // The unread body is closed before throwing so the connection is released.
                response.body?.close()
                throw SdkException2.ErrorCodeException(response.code)
            } else {
                response.body
                    ?: run {
                        logger.d("execute - responseBody == null")
                        throw SdkException2.ReasonException(ErrorReason.INPUT_DATA_NULL_OR_ZERO_LENGTH, null)
                    }
            }
        } catch (e: InterruptedIOException) {
            logger.d("execute - InterruptedIOException")
            throw SdkException2.MessageException(
                buildErrorMessage(
                    e,
                    "Connection timed out",
                    listOf("Failed to connect to api.vendor.example"),
                ),
            )
        } catch (e: IOException) {
            logger.d("execute - IOException")
            throw SdkException2.MessageException(
                buildErrorMessage(
                    e,
                    IOException::class.java.simpleName,
                    listOf(
                        "Unable to resolve host \"api.vendor.example\"",
                        "Failed to connect to api.vendor.example",
                        "SSL handshake aborted",
                        "Failure in SSL library, usually a protocol error error:10000458:SSL routines:OPENSSL_internal:TLSV1_ALERT_UNRECOGNIZED_NAME",
                    ),
                ),
            )
        }
    }

    // Header, followed by the first known pattern found in the message, else by the message itself
    fun buildErrorMessage(
        exception: Exception,
        header: String,
        patterns: List<String>,
    ) = buildList<String?> {
        // Example: header "IOException" and the message "Connect failed: SSL handshake aborted by
        // peer" give "IOException: SSL handshake aborted". If no pattern matches, the original
        // message is appended in its original case. If the message is null, only the header
        // remains.
        add(header)
        exception.message?.lowercase()?.let { message ->
            patterns
                .firstOrNull { pattern ->
                    message.contains(pattern.lowercase())
                }
                ?.let(::add)
                ?: add(exception.message)
        }
    }.joinToString(separator = ": ")

    private fun link(fullUrl: String): String = backendLink(fullUrl)

    companion object {
        // Content type for the JSON body of POST requests.
        private const val MEDIA_TYPE = "application/json; charset=utf-8"
    }
}

// Runs and tests never call the addresses the code names: the "backend" setting, where set, takes the place of a
// request's scheme and host.
internal fun backendLink(fullUrl: String): String =
    System.getProperty("backend")?.let { fullUrl.replaceFirst(Regex("^\\w+://[^/]+/"), it) } ?: fullUrl
