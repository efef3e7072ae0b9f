/*
 * Builds a manifest query from the app package, the client id, stored impression events, supported
 * media formats, device parameters and consent flags. It fetches the manifest through the HTTP
 * client and parses the body into SessionState with the shared Gson.
 */
package io.tormera.sdk

import android.content.Context
import com.google.gson.JsonSyntaxException
import java.net.MalformedURLException

internal class ManifestLoader(
    private val apiKey: String,
    private val idProvider: DeviceIdentifiers,
    private val events: EventStorage,
    private val httpClient: HttpClient,
    private val logger: Logger2,
) {
    private val formats = FormatRegistry()

    @Throws(MalformedURLException::class, SdkException2::class)
    suspend fun fetchManifest(applicationContext: Context): SessionState {
        val eventRecords = events.getAll()
        // Only IMPRESSION events are counted, so the count is "0" when none are stored.
        val impressionCount = eventRecords.filter { it.eventType == AdEventType.IMPRESSION }.size
        val baseParams = mapOf(
            "bundle_id" to applicationContext.packageName,
            "cookie_id" to idProvider.cookie.clientId,
            "impressions_count" to impressionCount.toString(),
            "video_formats" to formats.formatsOf(FormatRegistry.FormatType.VIDEO).joinToString(","),
            "audio_formats" to formats.formatsOf(FormatRegistry.FormatType.AUDIO).joinToString(","),
        )
        val headers = mapOf("apiKey" to apiKey)
        val context = DeviceParameters.collect(applicationContext)
        val sdkVersion = mapOf("sdk_version" to "3.0.4")
        // With map addition, later maps win on duplicate keys. So sdk_version and the consent
        // values override any same-named entry from the device parameters.
        val queryParameters = baseParams + context + sdkVersion +
            mapOf(
                "consent_do_not_sell" to TormeraAds.doNotSell.toString(),
                "consent_has_user_consent" to TormeraAds.hasUserConsent.toString()
            )
        val request = UrlRequest(
            "https://api.adsdk.example/api/v1/manifest/",
            queryParameters,
            headers,
            null
        ).build()
        // Only JSON syntax errors are wrapped as DATA_SERIALIZATION_FAILED. Network and other
        // failures from fetchString pass through unchanged.
        try {
            val response = httpClient.fetchString(request)
            return parseManifest(response)
        } catch (e: JsonSyntaxException) {
            throw SdkException2.ReasonException(ErrorReason.DATA_SERIALIZATION_FAILED, e.message)
        }
    }

    fun parseManifest(body: String): SessionState =
        ComponentProvider.gson.fromJson(body, SessionState::class.java)
}
