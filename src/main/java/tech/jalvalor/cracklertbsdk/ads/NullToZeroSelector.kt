/*
 * Gives a media file's bitrate as an Int, with a missing bitrate counted as 0.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.MediaFile

val NullToZeroSelector: (MediaFile) -> Int = {
    it.bitrate ?: 0
}
