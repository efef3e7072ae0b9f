/*
 * Opens an HTTP connection with 15-second timeouts and streams a 2xx response into a new file. It
 * then sets the ad's local video or icon URL from that file's path. Only a video download also
 * sets isSkipped on the ad.
 */
package tech.jalvalor.cracklertbsdk.ads

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an ad asset into the app's "cached_assets_cr" folder and stores
 * its local file URL on the ad. Failures are swallowed.
 */
internal class CachedAssetDownloader(
    val url: String,
    val assetType: String,
    val ad: CrackleRtbRewardedAd,
) {
    suspend fun download() {
        val conn = runCatching {
            (URL(url).openConnection() as HttpURLConnection).apply {
                doInput = true
                connectTimeout = 15_000
                readTimeout = 15_000
            }
        }.getOrNull() ?: return

        runCatching {
            conn.connect()
            // A non-2xx status leaves the ad unchanged, but the connection is still disconnected
            // below.
            if (conn.responseCode !in 200..299) return@runCatching

            val randomSuffix = (10000..99999).random()
            // The name joins the type, a five-digit random number and the current millis, for
            // example icon_12345 followed by the millis, then the extension resolved by the ad.
            val fileName = "${assetType}_${randomSuffix}${System.currentTimeMillis()}.${ad.resolveFileExtension(url, assetType)}"
            val cacheDir = runCatching {
                File(ad.context?.filesDir, "cached_assets_cr")
                    .apply { if (!exists()) mkdirs() }
            }.getOrNull() ?: return@runCatching

            val file = File(cacheDir, fileName)

            conn.inputStream.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }

            val localUrl = "file://${file.absolutePath}"
            // Asset types other than video and icon are still written to disk, but no URL is
            // stored for them.
            when (assetType) {
                "video" -> {
                    ad.localVideoUrl = localUrl
                    ad.isSkipped.set(true)
                }

                "icon" -> ad.localIconUrl = localUrl
            }
        }
        // Sits outside the runCatching block, so it runs after success, an early return or a
        // failure alike.
        conn.disconnect()
    }

}
