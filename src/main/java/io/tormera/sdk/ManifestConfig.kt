/*
 * Gson model pairing a manifest session state with its expiry date. Each field also accepts a
 * one-letter alternate key.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import java.util.Date

internal data class ManifestConfig(
    @field:SerializedName("expire_at", alternate = ["a"])
    private val expireAt: Date,
    @field:SerializedName("manifest", alternate = ["b"])
    val manifest: SessionState,
)
