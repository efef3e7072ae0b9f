/*
 * Holds a view-ad request's inputs, including the ads list, timeout and requestId, as a Runnable
 * that later calls AdManagerSsp.adLambda10.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * The constructor order starts with adUnitId, unlike the context-first wrappers, so positional
 * callers must match this order exactly.
 */
class AdManagerSspLambda10(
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
    val ads: List<*>,
    val timeout: Long,
    val index: Int,
    val requestId: String,
    val onSuccess: Function1<*, *>,
    val onFailure: Function0<*>,
) : Runnable {
    /**
     * onSuccess and onFailure are star-projected, so here they can only be passed along, not
     * invoked.
     */
    override fun run() {
        AdManagerSsp.adLambda10(adUnitId, context, adManagerSsp, label, isTest, price, extras, pending, finished, viewAdListener, ads, timeout, index, requestId, onSuccess, onFailure)
    }
}
