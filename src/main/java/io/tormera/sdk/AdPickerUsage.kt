package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * AdPickerUsage model
 *
 * @property selected selected values
 */
data class AdPickerUsage(
    @SerializedName("selected", alternate = ["a"])
    val selected: MutableSet<String> = mutableSetOf(),
)
