/*
 * Pairs an integer source layer with a list of Verification entries and flattens them into a
 * Parcel as the layer, a count, then each entry in turn. PromotedVerificationCreator reads them
 * back in that order. Equality and hashing use both fields, comparing the list element by element.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

internal class PromotedVerification(
    @get:JvmName(name = "getSourceLayer")
    val sourceLayer: Int, 
    verifications: List<Verification>
) : BaseExtension() {
    @get:JvmName(name = "getVerifications")
    val verifications: List<Verification> = verifications

    public override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.sourceLayer)
        // The size lets the reader know how many Verification records follow, since the entries
        // carry no separators between them.
        dest.writeInt(verifications.size)
        for (verification in verifications) {
            verification.writeToParcel(dest, flags)
        }
    }

    public override fun describeContents(): Int {
        return 0
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PromotedVerification) {
            return false
        }
        if (this.sourceLayer != other.sourceLayer) {
            return false
        }
        if (this.verifications != other.verifications) {
            return false
        }
        return true
    }

    public override fun hashCode(): Int {
        // An Int's hashCode is its own value, so layer 2 with an empty list gives 2 * 31 + 1 = 63.
        return (sourceLayer.hashCode() * 31 + verifications.hashCode())
    }

    public override fun toString(): String {
        return ("PromotedVerification(sourceLayer=" + sourceLayer + ", verifications=" + verifications + ")")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromotedVerification> = PromotedVerificationCreator()
    }
}
