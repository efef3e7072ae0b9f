/*
 * Holds an optional JSON "global" value of any type, left null when absent.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigTypesDTO<T>(
    @SerializedName("global") val global: T? = null
)
