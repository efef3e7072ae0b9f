/*
 * Packages a banner-style request as a Runnable, holding a tag, a view listener and an onReady
 * callback. When run, it forwards everything to the static ZZS3.lambda45.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class ZZS3Lambda45(
    val tag: String,
    val context: Context,
    val adManager: ZZS3,
    val adUnitId: String,
    val enabled: Boolean,
    val price: Double,
    val extras: Bundle,
    val remaining: AtomicInteger,
    val loaded: AtomicBoolean,
    val viewListener: CrackleNewAdViewAdListener,
    val index: Int,
    val placement: String,
    val onValue: Function1<Double, Unit>,
    val onReady: Function0<Unit>
) : Runnable {
    override fun run() {
        // tag leads the argument list and onReady ends it, matching lambda45's parameters.
        // remaining and loaded are shared atomics whose changes are seen by their other holders.
        ZZS3.lambda45(tag, context, adManager, adUnitId, enabled, price, extras, remaining, loaded, viewListener, index, placement, onValue, onReady)
    }
}
