/*
 * Keeps a view-ad request's inputs, including requestId but no ads list or timeout, in a Runnable
 * that later calls AdManagerSsp.adLambda28.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class AdManagerSspLambda28(
    val adUnitId: String,
    val context: Context,
    val adManagerSsp: AdManagerSsp,
    val label: String,
    val isTest: Boolean,
    val price: Double,
    val extras: Bundle,
    val pending: AtomicInteger,
    val finished: AtomicBoolean,
    val viewAdListener: CrackleNewAdViewAdListener,
    val index: Int,
    val requestId: String,
    val onSuccess: Function1<*, *>,
    val onFailure: Function0<*>,
) : Runnable {
    /**
     * The order starts adUnitId, context, adManagerSsp, label, as in the adLambda10 wrapper;
     * onSuccess and onFailure are only passed on, never called here.
     */
    override fun run() {
        AdManagerSsp.adLambda28(adUnitId, context, adManagerSsp, label, isTest, price, extras, pending, finished, viewAdListener, index, requestId, onSuccess, onFailure)
    }
}
