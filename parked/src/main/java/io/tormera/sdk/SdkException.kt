/*
 * An exception that carries an error category, each with a readable description built from its
 * constant name.
 */
package io.tormera.sdk

internal class SdkException(
    val type: ErrorType,
    message: String?,
) : Exception(message) {

    enum class ErrorType {
        INTERNAL_NETWORK_ERROR,
        UNACCEPTABLE_STATUS_CODE,
        API_KEY_MISMATCH,
        RESPONSE_SERIALIZATION,
        MALFORMED_URL
        ;

        val description: String = formatEnumName(name)
    }
}
