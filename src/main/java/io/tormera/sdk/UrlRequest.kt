/*
 * Builds an HttpRequest from a URL string, optional query parameters and headers. A non-null body
 * is serialized to JSON with the shared Gson instance and selects the body request type; otherwise
 * a plain request is built.
 */
package io.tormera.sdk

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL

internal class UrlRequest(
  private val url: String,
  private val parameters: Map<String, String> = mapOf(),
  private val headers: Map<String, String> = mapOf(),
  private val body: Any? = null
) {

  @Throws(MalformedURLException::class)
  fun build(): HttpRequest {
    return try {
      val url = if (parameters.isNotEmpty()) buildUrlWithParams() else this.url

      body?.let { body ->
        HttpRequest.BodyHttpRequest(
          URL(url),
          headers,
          ComponentProvider.gson.toJson(body)
        )
      } ?: HttpRequest.PlainHttpRequest(
        URL(url),
        headers
      )
    } catch (e: java.lang.UnsupportedOperationException) {
      // The Uri failure is rethrown as MalformedURLException, the only exception build declares.
      throw MalformedURLException("Unsupported: ${e.message}")
    }
  }

  @Throws(UnsupportedOperationException::class)
  private fun buildUrlWithParams(): String {
    val uri = Uri.parse(url)
    val builder = uri.buildUpon().clearQuery()
    // Existing query parameters not overridden are kept and the new ones are appended, so
    // a?x=1&y=2 with {y=3} becomes a?x=1&y=3; only the first value of a repeated name survives.
    val oldParameters = uri.queryParameterNames
      ?.filterNot(parameters::containsKey)
      ?.associateWith(uri::getQueryParameter)
      ?: emptyMap<String, String>()

    (oldParameters + parameters).forEach { parameter ->
      builder.appendQueryParameter(parameter.key, parameter.value)
    }

    return builder.build().toString()
  }
}
