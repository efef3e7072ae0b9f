/*
 * Returns a media file's bitrate, or 0 when the bitrate is null. ZERO_DEFAULT is one shared
 * instance.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.MediaFile

class DefaultIntExtractor : (MediaFile) -> Int {
    override fun invoke(mf: MediaFile): Int = mf.bitrate ?: 0
    companion object {
        val ZERO_DEFAULT = DefaultIntExtractor()
    }
}
