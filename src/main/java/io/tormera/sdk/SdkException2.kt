/*
 * Sealed SDK exceptions built from plain text, a numeric code rendered as its digits, or a reason
 * value optionally followed by ": " and a message.
 */
package io.tormera.sdk

sealed class SdkException2(override val message: String) : Exception(message) {

  internal class MessageException(message: String) : SdkException2(message)

  internal class ErrorCodeException(code: Int) : SdkException2(code.toString())

  internal class ReasonException(reason: ErrorReason, message: String?) :
    SdkException2(reason.value() + (message?.let { ": $it" } ?: ""))
}
