/*
 * Holds a view-ad request's inputs, ads list first, in a Runnable that calls
 * AdManagerSsp.adLambda30 when run.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * The constructor order differs from every other wrapper here, with timeout placed between
 * onSuccess and onFailure, so positional callers must follow it exactly.
 */
class AdManagerSspLambda30(
    val ads: List<*>,
    val adManagerSsp: AdManagerSsp,
    val price: Double,
    val extras: Bundle,
    val adUnitId: String,
    val context: Context,
    val label: String,
    val isTest: Boolean,
    val pending: AtomicInteger,
    val finished: AtomicBoolean,
    val viewAdListener: CrackleNewAdViewAdListener,
    val index: Int,
    val requestId: String,
    val onSuccess: Function1<*, *>,
    val timeout: Long,
    val onFailure: Function0<*>,
) : Runnable {
    /**
     * All sixteen fields are forwarded unchanged, in that same order.
     */
    override fun run() {
        AdManagerSsp.adLambda30(ads, adManagerSsp, price, extras, adUnitId, context, label, isTest, pending, finished, viewAdListener, index, requestId, onSuccess, timeout, onFailure)
    }
}
