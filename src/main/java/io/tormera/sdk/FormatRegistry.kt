package io.tormera.sdk

import android.media.MediaCodecList

/**
 * The media types this device decodes, as the manifest request lists them.
 */
internal class FormatRegistry {
    enum class FormatType(val prefix: String) {
        VIDEO("video/"),
        AUDIO("audio/"),
    }

    /**
     * Decoders only, and each MIME type once: "video/avc" from two decoders gives one entry.
     */
    fun formatsOf(type: FormatType): List<String> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filterNot { it.isEncoder }
            .flatMap { it.supportedTypes.asList() }
            .filter { it.startsWith(type.prefix) }
            .distinct()
}
