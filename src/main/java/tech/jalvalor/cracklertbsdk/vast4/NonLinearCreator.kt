package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** Reads a NonLinear in the order NonLinear.writeToParcel writes it; each nullable value after its 0/1 flag. */
class NonLinearCreator : Parcelable.Creator<NonLinear> {
    @Suppress("DEPRECATION")
    override fun createFromParcel(parcel: Parcel): NonLinear {
        // A non-zero Int before a nullable field means its value follows; zero means it was
        // absent.
        fun flagged() = parcel.readInt() != 0
        // The order must match NonLinear.writeToParcel. The resource must be present. AdParameters
        // is rebuilt inline, with its flag true only when 1.
        return NonLinear(
            parcel.readString(), parcel.readInt(), parcel.readInt(),
            if (flagged()) parcel.readInt() else null,
            if (flagged()) parcel.readInt() else null,
            if (flagged()) parcel.readInt() != 0 else null,
            if (flagged()) parcel.readInt() != 0 else null,
            parcel.readString(), parcel.readString(), parcel.readString(),
            if (flagged()) parcel.readFloat() else null,
            parcel.readParcelable(NonLinearResource::class.java.classLoader)!!,
            parcel.readString(), parcel.createStringArrayList()!!,
            if (flagged()) AdParameters(parcel.readString()!!, parcel.readInt() == 1) else null
        )
    }

    override fun newArray(size: Int): Array<NonLinear?> = arrayOfNulls(size)
}
