/*
 * Holds one request's values in a Runnable. When executed, it forwards them unchanged to the
 * static ZZS3.lambda47.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.functions.Function1
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class ZZS3Lambda47(
    val context: Context,
    val adManager: ZZS3,
    val adUnitId: String,
    val enabled: Boolean,
    val price: Double,
    val extras: Bundle,
    val remaining: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val index: Int,
    val placement: String,
    val onValue: Function1<Double, Unit>
) : Runnable {
    override fun run() {
        // The values are passed in constructor order. remaining and loaded travel by reference, so
        // updates lambda47 makes to them are visible to every other holder.
        ZZS3.lambda47(context, adManager, adUnitId, enabled, price, extras, remaining, loaded, listener, index, placement, onValue)
    }
}
