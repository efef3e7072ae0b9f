/*
 * Downloads one ad asset over HTTP into the app's private storage and records its local file URL
 * on the owning interstitial ad. Any failure ends the download quietly and leaves the parent
 * unchanged. The connection is opened first, and the asset directory is made only after a 2xx
 * response. For "video", the path is stored and the parent's isDownloading flag is set to true.
 * For "icon", only the path is stored.
 */
package tech.jalvalor.cracklertbsdk.ads

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class AssetDownloader(
    private val url: String,
    private val assetType: String,
    private val parent: CrackleRtbInterstitialAd
) {

    suspend fun download() {
        // A malformed URL or a failure to open the connection returns null here, so the method
        // ends before any network or file work.
        val httpConnection = url.runCatching {
            (URL(this).openConnection() as HttpURLConnection).apply {
                doInput = true
                connectTimeout = 15000
                readTimeout = 15000
            }
        }.getOrNull() ?: return

        try {
            httpConnection.connect()

            val responseCode = httpConnection.responseCode
            // A non-2xx status exits without writing a file, but the finally block still
            // disconnects.
            if (responseCode !in 200..299) {
                return
            }

            // Names look like video_<five random digits><current millis>.<extension>, so repeat
            // downloads of the same URL do not overwrite each other.
            val fileName = "${assetType}_${(10000..99999).random()}${System.currentTimeMillis()}.${parent.getFileExtension(url, assetType)}"

            // If building or creating the directory throws, the download stops before any bytes
            // are read.
            val cacheDir = parent.runCatching {
                File(context?.filesDir, "cached_assets_cr").apply { if (!exists()) mkdirs() }
            }.getOrNull() ?: return

            val localFile = File(cacheDir, fileName)

            httpConnection.inputStream.use { inputStream ->
                FileOutputStream(localFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            val localPath = "file://${localFile.absolutePath}"
            // Types other than "video" and "icon" still leave a file on disk, but no path is
            // recorded for them.
            if (assetType == "video") {
                parent.localVideoUrl = localPath
                parent.isDownloading.set(true)
            } else if (assetType == "icon") {
                parent.localIconUrl = localPath
            }
        } catch (e: Throwable) {
        } finally {
            httpConnection.disconnect()
        }
    }
}
