/*
 * Optional high, med and low URL strings read from JSON; missing keys stay null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class UrlsDTO(
    @SerializedName("high") val high: String? = null,
    @SerializedName("med") val med: String? = null,
    @SerializedName("low") val low: String? = null,
)
