/*
 * Defers AdManagerSsp.adLambda15 by keeping its arguments in a Runnable until something runs it.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdManagerSspLambda15(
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
     * Has no onFailure; price, index and isTest are fixed when the object is built, while the
     * atomics reflect whatever state they hold at run time.
     */
    override fun run() {
        AdManagerSsp.adLambda15(context, adManagerSsp, adUnitId, isTest, price, extras, pending, finished, adListener, index, label, onSuccess)
    }
}
