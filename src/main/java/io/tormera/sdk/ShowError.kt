package io.tormera.sdk

/**
 * Why an ad was not shown; the message is the type's own when none is given.
 */
class ShowError(val type: Type, message: String? = null) : Exception(message) {
    /**
     * Names give the default message, so renaming one changes what listeners read.
     */
    enum class Type {
        NOT_INITIALIZED,
        ALREADY_SHOWING,
        CLAIM_REWARDS_SCREEN_SHOWING,
        NO_AD_AVAILABLE,
        FORCE_CLOSED_BY_APPLICATION,
        SKIPPED,
        MEDIA_PLAYER_ERROR,
    }

    override val message: String
        get() = super.message ?: type.nameBeautified

    /**
     * e.g. ShowError(SKIPPED: skipped).
     */
    override fun toString() = "ShowError(${type.name}: $message)"
}

/**
 * A ShowError as it is, any other failure as NO_AD_AVAILABLE with its message.
 */
internal fun Throwable.mapToShowError(): ShowError = this as? ShowError ?: ShowError(ShowError.Type.NO_AD_AVAILABLE, message)
