/*
 * Gson reads the id from key "id" or the alternate key "a"; getId returns it.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class CookieId(
    @SerializedName(value = "id", alternate = ["a"]) private val id: String
) {
    fun getId() = id
}
