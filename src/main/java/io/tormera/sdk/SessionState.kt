package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The manifest the server answers: the SDK's settings, the ads, and how analytics events are batched.
 */
internal data class SessionState(
    @SerializedName("meta") val meta: MetaDTO? = null,
    @SerializedName("ads") val ads: List<AdDTO>? = null,
    @SerializedName("credentials") val credentials: Credentials? = null,
) {
    /**
     * A missing token reads as null, like any missing part of the manifest.
     */
    data class Credentials(@SerializedName("token") val token: AuthToken? = null)
}
