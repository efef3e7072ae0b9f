/*
 * A serializable configuration record: app identity, country, version and uid, plus endpoint URLs
 * for each ad format, the SSP, logging and config.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The single-letter serial names fix the encoded keys, so renaming properties doesn't change the
 * format. With no defaults, decoding fails if any key is missing.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o5")
data class ConfigPayload(
    @SerialName("a") val appId: String,
    @SerialName("b") val country: String,
    @SerialName("c") val version: String,
    @SerialName("d") val uid: String,
    @SerialName("e") val adsUrl: String,
    @SerialName("f") val bannerUrl: String,
    @SerialName("g") val interstitialUrl: String,
    @SerialName("h") val rewardedUrl: String,
    @SerialName("i") val nativeUrl: String,
    @SerialName("j") val appOpenUrl: String,
    @SerialName("k") val sspUrl: String,
    @SerialName("l") val logUrl: String,
    @SerialName("m") val configUrl: String
)
