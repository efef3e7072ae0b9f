package tech.jalvalor.core_sdk.core

import java.security.MessageDigest
import tech.jalvalor.core_sdk.BuildConfig

/**
 * The AES key of the encrypted config payloads, built from the SDK's secret: the first 32 hex digits of its
 * SHA-256, whose UTF-8 bytes make an AES-256 key.
 */
internal object CompositeKeyBuilder {
    /**
     * The 64 hex digits are cut to 32, which as UTF-8 make 32 bytes, an AES-256 key.
     */
    fun z(): String = MessageDigest.getInstance("SHA-256").digest(BuildConfig.SECRET_KEY.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }.take(32)
}
