/*
 * Wraps a call to delayedViewLoad9 in a Runnable, capturing every argument when the runnable is
 * built, including the candidates list, a timeout in milliseconds and an onFailure callback. The
 * remaining counter and loaded flag are references shared with other holders, so each run works on
 * the same state rather than on a copy.
 */
package tech.jalvalor.admanager

import android.os.Bundle
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class ViewLoadRunnable9(private val candidates: List<String>, private val adManagerSsp: AdManagerSsp, private val price: Double, private val extras: Bundle, private val adUnitId: String, private val context: Context, private val placement: String, private val enabled: Boolean, private val remaining: AtomicInteger, private val loaded: AtomicBoolean, private val listener: CrackleNewAdViewAdListener, private val timeoutMs: Long, private val index: Int, private val tag: String, private val onPaid: (Double) -> Unit, private val onFailure: () -> Unit) : Runnable {
    /**
     * Forwards all captured values in their fixed order.
     */
    override fun run() {
        delayedViewLoad9(candidates, adManagerSsp, price, extras, adUnitId, context, placement, enabled, remaining, loaded, listener, timeoutMs, index, tag, onPaid, onFailure)
    }
}
