/*
 * Holds cache settings mapped by Gson from JSON keys such as max_ads. Every field starts as null
 * and stays null when its key is absent from the JSON. Only maxAds can be read from outside the
 * class; the other fields are visible only through equals, hashCode and toString.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class CacheConfigDto {
    /**
     * Gson sets this by reflection despite the private setter, so other code can read it but
     * cannot change it.
     */
    @SerializedName("max_ads")
    var maxAds: Int? = null
        private set

    /**
     * Private fields are still filled by Gson and take part in equality and hashing, although no
     * code shown here reads them directly.
     */
    @SerializedName("max_size")
    private var maxSize: Int? = null

    @SerializedName("delay_session_start")
    private var delaySessionStart: Int? = null

    @SerializedName("force_fill")
    private var forceFill: Boolean? = null

    @SerializedName("force_refresh")
    private var forceRefresh: Boolean? = null

    @SerializedName("cellular_enabled")
    private var cellularEnabled: Boolean? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CacheConfigDto) return false

        if (maxAds != other.maxAds) return false
        if (maxSize != other.maxSize) return false
        if (delaySessionStart != other.delaySessionStart) return false
        if (forceFill != other.forceFill) return false
        if (forceRefresh != other.forceRefresh) return false
        if (cellularEnabled != other.cellularEnabled) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field contributes 0, so a config whose keys were all absent hashes to 0.
        var result = maxAds?.hashCode() ?: 0
        result = 31 * result + (maxSize?.hashCode() ?: 0)
        result = 31 * result + (delaySessionStart?.hashCode() ?: 0)
        result = 31 * result + (forceFill?.hashCode() ?: 0)
        result = 31 * result + (forceRefresh?.hashCode() ?: 0)
        result = 31 * result + (cellularEnabled?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CacheConfigDTO(maxAds=$maxAds, maxSize=$maxSize, delaySessionStart=$delaySessionStart, forceFill=$forceFill, forceRefresh=$forceRefresh, cellularEnabled=$cellularEnabled)"
    }
}
