package tech.jalvalor.admanager

import com.google.android.gms.ads.AdValue

import kotlin.jvm.internal.Intrinsics

/**
 * Checks both arguments for null, naming them with the given parameter names,
 * and returns the micros value of [value].
 */
object AdValueReader {
    /**
     * Throws with the given parameter names if either argument is null, so the error names the
     * caller's parameters; otherwise returns value's micros.
     */
    @JvmStatic
    fun getAdValueMicros(function: Function1<*, *>?, functionParamName: String, value: AdValue?, valueParamName: String): Long {
        Intrinsics.checkNotNullParameter(function, functionParamName)
        Intrinsics.checkNotNullParameter(value, valueParamName)
        return value!!.valueMicros
    }
}
