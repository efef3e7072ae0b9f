package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.MediaFile

/** Bitrate of a media file, or 0 when absent. */
private val IntValueOrZeroSelector: (MediaFile) -> Int get() = { it.bitrate ?: 0 }
