/*
 * Wraps a call to delayedLoad33 in a Runnable and captures every argument when the runnable is
 * built. Running it later then uses those same values.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class LoadRunnable33(private val context: Context, private val adManagerSsp: AdManagerSsp, private val adUnitId: String, private val enabled: Boolean, private val price: Double, private val extras: Bundle, private val remaining: AtomicInteger, private val loaded: AtomicBoolean, private val listener: CrackleNewAdListener, private val index: Int, private val placement: String, private val onPaid: (Double) -> Unit) : Runnable {
    /**
     * remaining and loaded are shared references, so each run, including a repeated one, acts on
     * the same countdown and flag.
     */
    override fun run() {
        delayedLoad33(context, adManagerSsp, adUnitId, enabled, price, extras, remaining, loaded, listener, index, placement, onPaid)
    }
}
