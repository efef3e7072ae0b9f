package io.tormera.sdk

/**
 * An error type as analytics and logs read it, e.g. INVALID_API_KEY gives "invalid api key".
 */
val Enum<*>.nameBeautified: String
    get() = name.lowercase().replace('_', ' ')
