/*
 * Captures the same request as the first view-load runnable, but run delegates to
 * ZZS3.runViewLoadTimed, and timeout sits before index and tag in the argument list.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * extras is the caller's Bundle instance, not a copy, so changes made to it before run executes
 * are what the load receives.
 */
class ZZS3Lambda29(
	val sizes: List<AdSize>,
	val zzs3: ZZS3,
	val price: Double,
	val extras: Bundle,
	val adUnitId: String,
	val context: Context,
	val placement: String,
	val flag: Boolean,
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdViewAdListener,
	val timeout: Long,
	val index: Int,
	val tag: String,
	val callback: (((CandidateLoad<View, String>)?) -> Unit),
	val onComplete: Function0<Unit>
) : Runnable {
	override fun run() = ZZS3.runViewLoadTimed(sizes, zzs3, price, extras, adUnitId, context, placement, flag, counter, done, listener, timeout, index, tag, callback, onComplete)
}
