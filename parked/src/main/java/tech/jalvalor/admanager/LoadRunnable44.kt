/*
 * Wraps a call to delayedLoad44 in a Runnable, with all arguments fixed at construction. It
 * differs from its siblings only in also carrying an onFailure callback.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class LoadRunnable44(private val context: Context, private val adManagerSsp: AdManagerSsp, private val adUnitId: String, private val enabled: Boolean, private val price: Double, private val extras: Bundle, private val remaining: AtomicInteger, private val loaded: AtomicBoolean, private val listener: CrackleNewAdListener, private val index: Int, private val placement: String, private val onPaid: (Double) -> Unit, private val onFailure: () -> Unit) : Runnable {
    /**
     * Each run forwards the identical captured values, including the same remaining and loaded
     * objects, so repeated runs share one countdown and flag.
     */
    override fun run() {
        delayedLoad44(context, adManagerSsp, adUnitId, enabled, price, extras, remaining, loaded, listener, index, placement, onPaid, onFailure)
    }
}
