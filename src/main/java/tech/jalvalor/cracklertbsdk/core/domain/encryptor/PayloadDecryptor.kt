/*
 * Turns a received byte payload back into a UTF-8 string. When the shared encryption flag in
 * AdConstants is set, the payload is gunzipped into Base64 text, decoded, and decrypted with
 * AES-GCM using the instance key; otherwise it is only gunzipped. Failures are reported through
 * BidRequestManager.logError and come back as an empty string instead of an exception.
 */
package tech.jalvalor.cracklertbsdk.core.domain.encryptor

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants

class PayloadDecryptor(@JvmField val decryptionKey: ByteArray) {
    fun decrypt(stream: ByteArray): String {
        return try {
            // The flag is read on every call, so changing it affects how later payloads are read.
            if (AdConstants.encryptionEnabled.get()) {
                decryptAndUnzip(stream, decryptionKey)
            } else {
                // This inner catch returns an empty string without logging, unlike the encrypted
                // path.
                try {
                    decompressGzip(stream).toString(Charsets.UTF_8)
                } catch (_: Throwable) {
                    ""
                }
            }
        } catch (e: Throwable) {
            BidRequestManager.logError("", e.toString(), "decrypt")
            ""
        }
    }

    companion object {
        // Gunzips to Base64 text, then splits off the 12-byte IV and decrypts the rest with AES-GCM
        @JvmStatic
        fun decryptAndUnzip(data: ByteArray, key: ByteArray): String {
            return try {
                val base64Decoded = decompressGzip(data)
                val decodedBytes = Base64.decode(
                    base64Decoded,
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )
                // The first 12 bytes are the IV, matching what encryptAndCompress prepends; input
                // shorter than 12 bytes throws here and ends as an empty string.
                val iv = decodedBytes.sliceArray(0 until 12)
                val ciphertext = decodedBytes.sliceArray(12 until decodedBytes.size)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val keySpec = SecretKeySpec(key, "AES")
                // doFinal checks the 128-bit tag and throws on a wrong key or altered bytes, which
                // the catch below turns into an empty string.
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, keySpec, spec)
                val plaintext = cipher.doFinal(ciphertext)
                String(plaintext, Charsets.UTF_8)
            } catch (e: Throwable) {
                BidRequestManager.logError("", e.toString(), "unzipAndDecrypt")
                ""
            }
        }

        @JvmStatic
        fun decompressGzip(data: ByteArray): ByteArray {
            return try {
                val outputStream = ByteArrayOutputStream()
                // use closes the gzip stream even when reading fails partway.
                GZIPInputStream(ByteArrayInputStream(data)).use { gzipInputStream ->
                    gzipInputStream.copyTo(outputStream)
                }
                outputStream.toByteArray()
            } catch (e: Throwable) {
                BidRequestManager.logError("", e.toString(), "decompressGzip")
                // On failure it logs and returns a single zero byte rather than throwing, so
                // callers continue with that byte as data.
                ByteArray(1)
            }
        }
    }
}
