package io.tormera.sdk

/**
 * Why initialize failed; the message is the type's own when none is given.
 */
class InitError(val type: Type, message: String? = null) : Exception(message) {
    enum class Type {
        INTERNAL_ERROR,
        INVALID_API_KEY,
    }

    override val message: String
        get() = super.message ?: type.nameBeautified

    /**
     * Always shows the enum name, e.g. InitError(INVALID_API_KEY: invalid api key).
     */
    override fun toString() = "InitError(${type.name}: $message)"
}
