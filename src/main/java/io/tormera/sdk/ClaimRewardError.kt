package io.tormera.sdk

/**
 * Why the claim screen was not shown; the message is the type's own when none is given.
 */
class ClaimRewardError(val type: Type, message: String? = null) : Exception(message) {
    enum class Type {
        INTERNAL_ERROR,
        NOT_INITIALIZED,
        AD_SHOWING,
        NO_CONNECTION,
        NO_UNCLAIMED_REWARDS,
        FORCE_CLOSED_BY_SYSTEM,
        FORCE_CLOSED_BY_APPLICATION,
    }

    override val message: String
        get() = super.message ?: type.nameBeautified

    override fun toString() = "ClaimRewardError(${type.name}: $message)"
}
