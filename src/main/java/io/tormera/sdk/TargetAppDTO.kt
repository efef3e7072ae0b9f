/*
 * Gson-mapped record of a target app, read from the store_id, icon and store_name JSON keys, with
 * value equality over all three properties.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class TargetAppDTO(
    @SerializedName("store_id")
    val storeId: String,
    @SerializedName("icon")
    val iconUrl: String?,
    @SerializedName("store_name")
    val storeName: String?
) {
    /**
     * Two instances are equal only when storeId, iconUrl and storeName all match, and a null
     * matches only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is TargetAppDTO) {
            return false
        }

        if (this.storeId != other.storeId) {
            return false
        }
        if (this.iconUrl != other.iconUrl) {
            return false
        }
        if (this.storeName != other.storeName) {
            return false
        }

        return true
    }

    /**
     * Hashes the same three fields as equals with a multiplier of 31, mapping null to 0, so equal
     * objects hash alike.
     */
    override fun hashCode(): Int {
        var result = storeId.hashCode()
        result = 31 * result + (iconUrl?.hashCode() ?: 0)
        result = 31 * result + (storeName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TargetAppDTO(storeId=$storeId, iconUrl=$iconUrl, storeName=$storeName)"
    }
}
