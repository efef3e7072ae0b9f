package tech.jalvalor.core_sdk.core

import android.os.Build
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import tech.jalvalor.core_sdk.network.ApiClient
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Buffers and forwards SDK-internal errors to the logging endpoint.
 *
 * Errors are collected into [failures] and flushed in batches.
 */
object ErrorLogger {

    /**
     * A set, so identical events are stored once until the next successful send.
     */
    val failures = CopyOnWriteArraySet<ErrorEvent>()

    /**
     * Logs an error to the error-tracking endpoint.
     *
     * @param errorMessage The error message or stack trace.
     * @param type Error classification code.
     * @param errorCode Error code if available.
     * @param requestBody HTTP request body that caused the error.
     * @param requestHeaders HTTP request headers.
     * @param requestParams HTTP request parameters.
     * @param requestEndpoint API endpoint URL.
     */
    fun logError(
        errorMessage: String,
        type: String,
        errorCode: String = "",
        requestBody: String = "",
        requestHeaders: String = "",
        requestParams: String = "",
        requestEndpoint: String = ""
    ) {
        if (!AdCacheManager.config.loggingEnabled) return // Logging switched off in config

        // If reading any device property throws, only the request body is kept as additional info.
        val deviceInfo = runCatching {
            buildString {
                append("&apiLevel=${Build.VERSION.SDK_INT}")
                append("&osVersion=${Build.VERSION.RELEASE}")
                append("&manufacturer=${Build.MANUFACTURER}")
                append("&brand=${Build.BRAND}")
                append("&model=${Build.MODEL}")
                append("&device=${Build.DEVICE}")
                append("&hardware=${Build.HARDWARE}")
                append("&product=${Build.PRODUCT}")
                append("&memoryMax=${Runtime.getRuntime().maxMemory()}")
                append("&memoryTotal=${Runtime.getRuntime().totalMemory()}")
                append("&memoryFree=${Runtime.getRuntime().freeMemory()}")
                append("&availableProcessors=${Runtime.getRuntime().availableProcessors()}")
                append("&threadCountActive=${Thread.activeCount()}")
                append("&country=${AdCacheManager.countryCode.get()}")
                append("&requestBody=$requestBody")
            }
        }.getOrDefault(requestBody) // Ensure uses fallback on error

        runCatching {// Catch errors in logger itself
            // Errors from the logging endpoint itself are not buffered, preventing a logging
            // failure from feeding itself.
            if (requestEndpoint != "https://adserver.example/logger/v1/saveAdFailLog") {
                failures += ErrorEvent(
                    errorMessage = errorMessage.take(60000), // Limit message size
                    code = errorCode,
                    packageName = AdCacheManager.packageName.get().ifEmpty { "unknown" },
                    sdkVersion = "${
                        if (type in listOf(
                                "UncaughtExceptionHandler_EXCEPTION",
                                "FIREBASE_SETUP_ISSUE",
                                "FIREBASE_VERSION_NOT_EXIST",
                                "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH",
                                "RESPONSE_DECRYPT_ERROR"
                            )
                        ) ""
                        else "0."
                    }1.2.6",
                    errorType = type,
                    isLastRequestFail = (AdCacheManager.config.lastRequestFailTime != 0L).toString(),
                    sessionCount = SdkStore.stats.sessionCount,
                    additionalInfo = deviceInfo,
                    requestHeaders = requestHeaders,
                    requestParams = requestParams,
                    requestEndpoint = requestEndpoint,
                )
            }

            // This return sits inside the runCatching lambda and leaves the whole function, so
            // nothing is sent when the buffer is empty.
            if (failures.isEmpty()) return // Nothing to log
        }

        // Every call sends the full buffer, including events from earlier failed sends.
        AdCacheManager.cacheScope.launch {
            runCatching {
                ApiClient.request(
                    fullUrl = "https://adserver.example/logger/v1/saveAdFailLog",
                    method = "POST",
                    headers = mapOf(
                        "Content-Type" to "application/json",
                        "Accept" to "application/json",
                        "Connection" to "close",
                        "requestId" to "sdk_request"
                    ),
                    body = JSONArray(ApiRepository.json.encodeToString(failures.toList())),
                )
            }.mapCatching { response ->
                if (response.data is String) {
                    // Cleared only when a String response arrives; events added after toList() was
                    // taken are cleared too and never sent.
                    failures.clear()
                }
            }
        }
    }

    fun logError(exceptionString: String, label: String) = logError(errorMessage = exceptionString, type = label)
}
