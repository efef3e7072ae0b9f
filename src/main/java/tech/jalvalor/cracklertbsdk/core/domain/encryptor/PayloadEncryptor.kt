/*
 * Builds the byte format that PayloadDecryptor reads: either plain gzip of UTF-8 text, or AES-GCM
 * output with a fresh 12-byte IV in front, Base64 encoded (URL-safe, no padding, no wrapping) and
 * then gzipped. Both helpers return a single zero byte on any failure instead of throwing.
 */
package tech.jalvalor.cracklertbsdk.core.domain.encryptor

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class PayloadEncryptor(@JvmField val encryptionKey: ByteArray) {
    companion object {
        @JvmStatic
        fun compressGzip(data: String): ByteArray {
            return try {
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Closing the stream through use writes the gzip trailer before toByteArray reads
                // the buffer.
                GZIPOutputStream(byteArrayOutputStream).use { gzip ->
                    gzip.write(data.toByteArray(Charsets.UTF_8))
                }
                byteArrayOutputStream.toByteArray()
            } catch (e: Throwable) {
                ByteArray(1)
            }
        }

        // AES-GCM with a random 12-byte IV prepended, then Base64 and gzip
        @JvmStatic
        fun encryptAndCompress(data: String, key: ByteArray): ByteArray {
            return try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val keySpec = SecretKeySpec(key, "AES")
                // A new random IV on each call keeps the same key from encrypting two messages
                // under one IV, which GCM requires.
                val iv = ByteArray(12).apply { SecureRandom().nextBytes(this) }
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec)
                val ciphertext = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
                // Example: 5 bytes of text give 5 ciphertext bytes plus a 16-byte tag, and adding
                // the 12 IV bytes makes 33 bytes, which Base64 turns into 44 characters.
                val encryptedData = iv + ciphertext
                val base64EncodedString = Base64.encodeToString(
                    encryptedData,
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )
                val bos = ByteArrayOutputStream()
                GZIPOutputStream(bos).use {
                    it.write(base64EncodedString.toByteArray(Charsets.UTF_8))
                }
                bos.toByteArray()
            } catch (e: Throwable) {
                // Errors are not logged here.
                ByteArray(1)
            }
        }
    }
}
