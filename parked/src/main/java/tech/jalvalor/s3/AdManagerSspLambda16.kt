/*
 * Stores a request's inputs, with both success and failure callbacks, in a Runnable that calls
 * AdManagerSsp.adLambda16 when run.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdManagerSspLambda16(
    val context: Context,
    val adManagerSsp: AdManagerSsp,
    val adUnitId: String,
    val isTest: Boolean,
    val price: Double,
    val extras: Bundle,
    val pending2: AtomicInteger,
    val finished2: AtomicBoolean,
    val adListener2: CrackleNewAdListener,
    val index2: Int,
    val label2: String,
    val onSuccess: Function1<*, *>,
    val onFailure: Function0<*>,
) : Runnable {
    /**
     * The 2-suffixed pending, finished, listener, index and label go in the same argument slots as
     * their unsuffixed counterparts in the adLambda1 and adLambda24 wrappers.
     */
    override fun run() {
        AdManagerSsp.adLambda16(context, adManagerSsp, adUnitId, isTest, price, extras, pending2, finished2, adListener2, index2, label2, onSuccess, onFailure)
    }
}
