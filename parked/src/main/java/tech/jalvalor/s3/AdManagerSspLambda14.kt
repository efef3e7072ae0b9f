/*
 * Wraps a request's inputs in a Runnable that, when run, calls AdManagerSsp.adLambda14 with them.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdManagerSspLambda14(
    val context: Context,
    val adManagerSsp: AdManagerSsp,
    val adUnitId: String,
    val isTest: Boolean,
    val price: Double,
    val extras: Bundle,
    val pending: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdListener,
    val index: Int,
    val label: String,
    val onSuccess: Function1<*, *>,
) : Runnable {
    /**
     * No failure callback is captured, so only onSuccess is forwarded; the atomic pending and
     * finished objects are passed by reference, not copied.
     */
    override fun run() {
        AdManagerSsp.adLambda14(context, adManagerSsp, adUnitId, isTest, price, extras, pending, finished, adListener, index, label, onSuccess)
    }
}
