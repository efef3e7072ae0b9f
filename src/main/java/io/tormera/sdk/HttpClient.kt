package io.tormera.sdk

import java.io.InputStream

/**
 * The SDK's HTTP calls: a response body as text or as a stream.
 */
internal interface HttpClient {
    /**
     * The caller owns the returned stream and closes it.
     */
    suspend fun openStream(request: HttpRequest): InputStream

    suspend fun fetchString(request: HttpRequest): String
}
