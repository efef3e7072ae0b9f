/*
 * Defers a call to AdManagerSsp.adLambda1 by holding its arguments in a Runnable until an executor
 * or handler runs it.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdManagerSspLambda1(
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
    val onFailure: Function0<*>,
) : Runnable {
    /**
     * All fields go in constructor order; pending and finished are references, so updates made
     * downstream reach every holder of those same atomic objects.
     */
    override fun run() {
        AdManagerSsp.adLambda1(context, adManagerSsp, adUnitId, isTest, price, extras, pending, finished, adListener, index, label, onSuccess, onFailure)
    }
}
