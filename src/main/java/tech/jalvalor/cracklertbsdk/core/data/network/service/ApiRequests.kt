/*
 * Sends the SDK's two POST calls through ApiClient: a bid request for one ad type, and a batch of
 * error logs. Each call encodes its model with the strict json instance into an org.json object or
 * array, adds JSON and gzip headers, and passes an encryptor built from keyBytes. Only the bid
 * call also passes a decryptor, so only its response goes through PayloadDecryptor. Neither call
 * uses lenientJson.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.service

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.AdTypes
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.PayloadDecryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.PayloadEncryptor
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.network.ApiClient

internal object ApiRequests {

    /**
     * Strict decoding throws on any unknown key, and explicitNulls = false leaves null properties
     * out of the encoded body.
     */
    internal val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = false
    }

    /**
     * Tolerant decoding: unknown keys are skipped, and coerceInputValues makes a null for a
     * non-null property with a default, or an unknown enum value, fall back to the default.
     */
    internal val lenientJson = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Shared by every encryptor and decryptor below; each call builds its own new instances from
     * it.
     */
    private val keyBytes = "abcdefghijklmnop".toByteArray()

    /**
     * The Adf header depends on adType, and the en header reads AdConstants.enHeaderValue.get() on
     * each call, so its current value is sent.
     */
    suspend fun sendBidRequest(adType: Int, request: BidRequest) = ApiClient.request(
        endPoint = "https://api.adserver.example/getBid/v4",
        method = "POST",
        headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close",
            "Adf" to AdTypes.adfHeaderValue(adType),
            "hs" to AdConstants.hsHeaderValue,
            "en" to AdConstants.enHeaderValue.get().toString()
        ),
        payload = JSONObject(json.encodeToString(BidRequest.serializer(), request)),
        encryptor = PayloadEncryptor(keyBytes),
        decryptor = PayloadDecryptor(keyBytes)
    )

    /**
     * The whole list goes out as one JSON array, so an empty list sends "[]". No decryptor is
     * passed here, unlike sendBidRequest.
     */
    suspend fun sendErrorLogs(logData: List<ErrorLog>) = ApiClient.request(
        endPoint = "https://api.adserver.example/logger/v2",
        method = "POST",
        headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close"
        ),
        payload = JSONArray(json.encodeToString(ListSerializer(ErrorLog.serializer()), logData)),
        encryptor = PayloadEncryptor(keyBytes)
    )
}
