package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * How analytics events are batched: sent once maxEvents wait, or windowMinutes after the last one.
 */
internal data class AuthToken(
    @SerializedName("window_minutes") val windowMinutes: Long,
    @SerializedName("max_events") val maxEvents: Int,
)
