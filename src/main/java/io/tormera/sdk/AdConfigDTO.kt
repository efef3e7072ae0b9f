/*
 * Carries an ad's cpi and its optional playback settings as parsed from JSON, with Gson mapping
 * each snake_case key named in @SerializedName onto its field.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdConfigDTO(
    @SerializedName("cpi") val cpi: Double,
    @SerializedName("config") val config: ConfigDTO?,
) {
    /**
     * Every setting is nullable and defaults to null, so a key missing from the JSON leaves its
     * field null.
     */
    data class ConfigDTO(
        @SerializedName("skip_enabled") var skipEnabled: Boolean? = null,
        @SerializedName("skip_countdown") var skipCountdown: Int? = null,
        @SerializedName("skip_delay") var skipDelay: Int? = null,
        @SerializedName("prompt_playback") var promptPlayback: Boolean? = null,
        @SerializedName("prompt_dismiss") var promptDismiss: Boolean? = null,
        @SerializedName("audio_muted") var audioMuted: Boolean? = null,
    )
}
