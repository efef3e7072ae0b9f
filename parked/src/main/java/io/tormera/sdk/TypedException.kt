/*
 * Exception tagged with an error type, whose display key comes from the constant's name.
 */
package io.tormera.sdk

class TypedException(
    val type: ErrorType,
    message: String?,
) : Exception(message) {

    enum class ErrorType {
        ASSETS_FAILED_TO_LOAD,
        INTERNAL_ERROR,
        ;

        val displayKey: String = name.displayKey
    }
}
