/*
 * Holds a cached ad asset. Equality and hashing use all three fields, so instances with the same
 * id, flag and URL can stand in for each other as map or set keys.
 */
package io.tormera.sdk

internal class AdAsset(
    val assetId: String,
    val isOutdated: Boolean,
    val assetUrl: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdAsset) return false

        if (assetId != other.assetId) return false
        if (isOutdated != other.isOutdated) return false
        if (assetUrl != other.assetUrl) return false

        return true
    }

    override fun hashCode(): Int {
        var result = assetId.hashCode()
        // The flag adds 1 or 0 in the usual multiply-by-31 chain.
        result = 31 * result + (if (isOutdated) 1 else 0)
        result = 31 * result + assetUrl.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdAsset(id=$assetId, isOutdated=$isOutdated, url=$assetUrl)"
    }
}
