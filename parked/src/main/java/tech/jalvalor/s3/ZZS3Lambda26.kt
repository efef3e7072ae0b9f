/*
 * Runnable that begins a view ad load: when executed it forwards the requested sizes, price,
 * extras Bundle, ad unit id, placement, flag, shared atomics, listener, callback, timeout and
 * onComplete to ZZS3.runViewLoad.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class ZZS3Lambda26(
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
	val index: Int,
	val tag: String,
	val callback: (((CandidateLoad<View, String>)?) -> Unit),
	val timeout: Long,
	val onComplete: Function0<Unit>
) : Runnable {
	/**
	 * Nothing runs at construction; the load begins only when a thread or handler calls run, and
	 * each call to run invokes runViewLoad again.
	 */
	override fun run() = ZZS3.runViewLoad(sizes, zzs3, price, extras, adUnitId, context, placement, flag, counter, done, listener, index, tag, callback, timeout, onComplete)
}
