package io.tormera.sdk

/**
 * Why a request failed, as error messages name it.
 */
enum class ErrorReason {
    DATA_SERIALIZATION_FAILED,
    INPUT_DATA_NULL_OR_ZERO_LENGTH,
    ;

    fun value(): String = name.lowercase()
}
