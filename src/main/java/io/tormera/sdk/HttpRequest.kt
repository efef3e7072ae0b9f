package io.tormera.sdk

import java.net.URL

/**
 * Base class for HTTP requests
 */
internal sealed class HttpRequest(
    open val url: URL,
    open val headers: Map<String, String>
) {
    /**
     * Plain HTTP request without body
     */
    class PlainHttpRequest(
        url: URL,
        headers: Map<String, String>
    ) : HttpRequest(url, headers)

    /**
     * HTTP request with body
     */
    class BodyHttpRequest(
        url: URL,
        headers: Map<String, String>,
        val bodyJson: String
    ) : HttpRequest(url, headers)
}
