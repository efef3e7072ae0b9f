package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * One SDK error as ErrorLogger sends it to the logging endpoint; the property names are the JSON keys. No
 * defaults, so every key is always sent.
 */
@Serializable
data class ErrorEvent(
    val errorMessage: String,
    val code: String,
    val packageName: String,
    val sdkVersion: String,
    val errorType: String,
    val isLastRequestFail: String,
    val sessionCount: Int,
    val additionalInfo: String,
    val requestHeaders: String,
    val requestParams: String,
    val requestEndpoint: String
)
