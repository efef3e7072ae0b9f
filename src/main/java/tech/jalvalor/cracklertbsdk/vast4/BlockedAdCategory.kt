/*
 * Holds one blocked ad category, a nullable authority plus a required value, that can be sent
 * through an Android Parcel and compared by content; the CREATOR rebuilds instances from a Parcel.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class BlockedAdCategory(
    @get:JvmName(name = "getAuthority")
    val authority: String?, 
    @get:JvmName(name = "getValue")
    val value: String
) : Parcelable {
    public override fun toString(): String {
        return ("BlockedAdCategory(authority=" + authority + ", value=" + value + ")")
    }

    public override fun describeContents(): Int {
        return 0
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is BlockedAdCategory) {
            return false
        }
        if (this.authority != other.authority) {
            return false
        }
        if (this.value != other.value) {
            return false
        }
        return true
    }

    public override fun hashCode(): Int {
        // A null authority hashes to 0 through Kotlin's nullable hashCode, so a missing authority
        // does not throw here.
        return (authority.hashCode() * 31 + value.hashCode())
    }

    public override fun writeToParcel(out: Parcel, flags: Int) {
        // Authority is written before value, so any reader must take the two strings in this
        // order.
        out.writeString(this.authority)
        out.writeString(this.value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BlockedAdCategory> = BlockedAdCategoryCreator()
    }
}
