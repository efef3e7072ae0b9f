/*
 * Holds a request's inputs in a Runnable whose run calls AdManagerSsp.adLambda22 with them.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdManagerSspLambda22(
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
     * Only onSuccess is captured; the call gets the same twelve arguments, in the same order, as
     * the adLambda14 and adLambda15 wrappers.
     */
    override fun run() {
        AdManagerSsp.adLambda22(context, adManagerSsp, adUnitId, isTest, price, extras, pending, finished, adListener, index, label, onSuccess)
    }
}
