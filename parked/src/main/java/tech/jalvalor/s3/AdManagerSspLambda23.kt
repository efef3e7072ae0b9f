/*
 * Defers AdManagerSsp.adLambda23 by storing its arguments in a Runnable for later execution.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdManagerSspLambda23(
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
     * No onFailure is carried; extras is the Bundle object given at construction, so any change
     * made to it before run is what the callee sees.
     */
    override fun run() {
        AdManagerSsp.adLambda23(context, adManagerSsp, adUnitId, isTest, price, extras, pending, finished, adListener, index, label, onSuccess)
    }
}
