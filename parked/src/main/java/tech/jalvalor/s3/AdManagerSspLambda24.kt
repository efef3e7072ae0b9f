/*
 * Packs a request's inputs and both callbacks into a Runnable that calls AdManagerSsp.adLambda24
 * when run.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdManagerSspLambda24(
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
     * Thirteen arguments go in constructor order, matching the adLambda1 and adLambda16 wrappers;
     * only the target method differs.
     */
    override fun run() {
        AdManagerSsp.adLambda24(context, adManagerSsp, adUnitId, isTest, price, extras, pending, finished, adListener, index, label, onSuccess, onFailure)
    }
}
